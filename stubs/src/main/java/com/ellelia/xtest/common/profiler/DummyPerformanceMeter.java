// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.profiler;

/**
 * Meter that measures nothing, for code whose profiling is turned off.
 */
public class DummyPerformanceMeter extends PerformanceMeter {

  private static final long serialVersionUID = 1L;

  protected DummyPerformanceMeter() {
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public void stop(Object context) {
  }
}
