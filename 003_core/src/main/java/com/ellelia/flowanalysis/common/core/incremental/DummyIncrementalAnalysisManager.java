/*
 * Runs the incremental analysis manager without reusing results, because each environment it
 * creates is a DummyIncrementalAnalysisEnvironment. When graph swapping is enabled, it remembers
 * the cache directory and deletes it recursively once analysis finishes.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap;
import com.ellelia.flowanalysis.common.util.IOUtil;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.io.File;

public final class DummyIncrementalAnalysisManager extends IncrementalAnalysisManager {

  /**
   * Stays null when graph swapping is disabled, so analysisFinished then deletes nothing.
   */
  private File _cacheDir = null;

  public DummyIncrementalAnalysisManager(File cacheDir, boolean graphsSwappingEnabled) {
    super(graphsSwappingEnabled, true);
    if (graphsSwappingEnabled) {
      _cacheDir = cacheDir;
    }
  }

  @Override
  public void analysisFinished(boolean success, IProgressMonitor progressMonitor) {
    // The base class finishes first, so the directory is removed only after that end-of-analysis
    // work. The removal happens whether success is true or false.
    super.analysisFinished(success, progressMonitor);
    if (_cacheDir != null) {
      IOUtil.recursivelyRemove(_cacheDir);
    }
  }

  @Override
  protected IIncrementalAnalysisEnvironment createIncrementalAnalysisEnvironment(IMethodCallGraph methodCallGraph,
                                                                                 ITerminatorsMap terminatorsMap,
                                                                                 IHandlersMap handlersMap,
                                                                                 IExceptionsFinder exceptionsFinder) {
    return new DummyIncrementalAnalysisEnvironment(methodCallGraph, handlersMap, exceptionsFinder);
  }
}
