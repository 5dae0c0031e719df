// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api.progress;

import com.ellelia.xtest.common.api.MessageSeverity;

/**
 * Monitor that shows nothing and is never canceled; its sub-tasks are itself.
 */
public final class EmptyProgressMonitor implements IProgressMonitor {

  private static final EmptyProgressMonitor _INSTANCE = new EmptyProgressMonitor();

  private EmptyProgressMonitor() {
  }

  public static IProgressMonitor getInstance() {
    return _INSTANCE;
  }

  @Override
  public void startTask() {
  }

  @Override
  public void startTask(long units) {
  }

  @Override
  public void startTask(String sName, long units) {
  }

  @Override
  public void endTask() {
  }

  @Override
  public void tick() {
  }

  @Override
  public IProgressMonitor subTask() {
    return this;
  }

  @Override
  public IProgressMonitor subTask(long units) {
    return this;
  }

  @Override
  public void currentDetail(String sDetail) {
  }

  @Override
  public void currentDetail(String sDetail, MessageSeverity severity) {
  }

  @Override
  public boolean isCanceled() {
    return false;
  }

  @Override
  public void setDisplayHints(ProgressDisplayHints hints) {
  }
}
