package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

/**
 * Preanalysis builder working based on ICompactCfg.
 *
 */
public interface ICompactPreanalysisBuilder {

  /**
   * Computes analyzer-specific data based on prepared complex data.
   * 
   * @param compactCfg the CFG to analyze
   */
  void analyzeGraph(ICompactCfg compactCfg);

  /**
   * This method is called when all cfg have been analyzed and the complex analyzers have computed required
   * data using the {@link #analyzeGraph(ICompactCfg)} method.
   * 
   * @param callGraph the method call graph object.
   * @param progress  the progress indicator.
   */
  void postInitialize(IMethodCallGraph callGraph, IProgressMonitor progress);

  /**
   * Dump partial analysis data into a preanalysis dumper.
   * 
   * @param dumper the dump object.
   */
  void dumpPreanalysisData(PreanalysisDumper dumper);
}
