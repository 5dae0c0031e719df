/*
 * Fans each preanalysis phase out to an ordered array of builders and times every component call
 * with its own performance meter. The constructor creates the meters. analyzeGraph and
 * dumpPreanalysisData call the components in array order. postInitialize runs in two passes. The
 * first pass runs the call-graph builders, and each of them replaces the call graph handed on. The
 * second pass gives every other component the resulting graph.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

/**
 * This class provides a composite of several {@link ICompactPreanalysisBuilder} data transform
 * methods.
 * 
 */
public class CompositeCompactPreanalysisBuilder implements ICompactPreanalysisBuilder {

  /**
   * Constructor.
   * 
   * @param aComponents the list of components.
   */
  public CompositeCompactPreanalysisBuilder(ICompactPreanalysisBuilder[] aComponents) {
    // The array is kept as given. The three meter arrays run parallel to it by index, so its
    // length sizes all of them.
    _aComponents = aComponents;

    _aAnalyzeGraphPerformanceMeters = new PerformanceMeter[aComponents.length];
    _aPostInitializePerformanceMeters = new PerformanceMeter[aComponents.length];
    _aDumpPreanalysisDataPerformanceMeters = new PerformanceMeter[aComponents.length];
    for (int i = 0; i < _aComponents.length; i++) {
      // Meter names join the component's simple class name with the phase, for example
      // "Foo.analyzeGraph" for a component of class Foo.
      String sClassName = _aComponents[i].getClass().getSimpleName();
      _aAnalyzeGraphPerformanceMeters[i] = UProfiler.getMeter(sClassName + ".analyzeGraph");
      // Only the postInitialize phase asks UProfiler for an important meter; the other two phases
      // use plain meters.
      _aPostInitializePerformanceMeters[i] = UProfiler.getImportantMeter(sClassName + ".postInitialize");
      _aDumpPreanalysisDataPerformanceMeters[i] = UProfiler.getMeter(sClassName + ".dumpPreanalysisData");
    }
  }

  @Override
  public void analyzeGraph(ICompactCfg compactCfg) {
    // Each component is wrapped in its own start/stop pair, so the meter at index i measures only
    // component i.
    for (int i = 0; i < _aComponents.length; i++) {
      _aAnalyzeGraphPerformanceMeters[i].start();
      _aComponents[i].analyzeGraph(compactCfg);
      _aAnalyzeGraphPerformanceMeters[i].stop();
    }
  }

  @Override
  public void postInitialize(IMethodCallGraph callGraph, IProgressMonitor progress) {

    // first, run compact methods call builders
    for (int i = 0; i < _aComponents.length; i++) {
      // First pass: only the call-graph builders run here, in array order, ahead of any other
      // component.
      if (_aComponents[i] instanceof CompactMethodCallGraphBuilder) { //NOPMD
        CompactMethodCallGraphBuilder methodCallGraphBuilder = (CompactMethodCallGraphBuilder)_aComponents[i];
        _aPostInitializePerformanceMeters[i].start();
        Logger.INSTANCE.debug(_aComponents[i].getClass().getSimpleName() + ".postInitialize started");
        methodCallGraphBuilder.postInitialize(callGraph, progress);
        Logger.INSTANCE.debug(_aComponents[i].getClass().getSimpleName() + ".postInitialize finished");
        _aPostInitializePerformanceMeters[i].stop();

        // The graph built by this builder replaces callGraph, so later components see it. Example:
        // for components [A, G1, B, G2], G1 and G2 run first, then A and B, and A and B receive
        // G2's graph. With no call-graph builder, the caller's graph passes through unchanged.
        callGraph = methodCallGraphBuilder.getMethodCallGraph();
      }
    }

    // second, run other builders
    for (int i = 0; i < _aComponents.length; i++) {
      // Second pass: every remaining component gets the final callGraph from the first pass.
      if (!(_aComponents[i] instanceof CompactMethodCallGraphBuilder)) {
        _aPostInitializePerformanceMeters[i].start();
        Logger.INSTANCE.debug(_aComponents[i].getClass().getSimpleName() + ".postInitialize started");
        _aComponents[i].postInitialize(callGraph, progress);
        Logger.INSTANCE.debug(_aComponents[i].getClass().getSimpleName() + ".postInitialize finished");
        _aPostInitializePerformanceMeters[i].stop();
      }
    }
  }

  @Override
  public void dumpPreanalysisData(PreanalysisDumper dumper) {
    // Dumps run in array order, so the dumper receives the components' data in that order.
    for (int i = 0; i < _aComponents.length; i++) {
      _aDumpPreanalysisDataPerformanceMeters[i].start();
      _aComponents[i].dumpPreanalysisData(dumper);
      _aDumpPreanalysisDataPerformanceMeters[i].stop();
    }
  }

  private final ICompactPreanalysisBuilder[] _aComponents;
  private final PerformanceMeter[] _aAnalyzeGraphPerformanceMeters;
  private final PerformanceMeter[] _aPostInitializePerformanceMeters;
  private final PerformanceMeter[] _aDumpPreanalysisDataPerformanceMeters;
}
