/*
 * Bundles several pre-analysis components behind one interface and calls each of them in array
 * order for every phase. Each phase is preInitialize, analyzeGraph, postInitialize or
 * dumpPreanalysisData. Each call is timed by a profiler meter kept per component and per phase,
 * named after the component's simple class name. An exception from one component leaves the later
 * components in that phase uncalled, but its meter is still stopped.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

public class CompositePreAnalyseLogic2 implements IPreAnalyseLogic2 {

   private final IPreAnalyseLogic2[] _aComponents;

   /**
    * These arrays are parallel to _aComponents: index i holds the meters of component i.
    */
   private final PerformanceMeter[] _aAnalyzeGraphPerformanceMeters;
   private final PerformanceMeter[] _aPreInitializePerformanceMeters;
   private final PerformanceMeter[] _aPostInitializePerformanceMeters;
   private final PerformanceMeter[] _aDumpPreanalysisDataPerformanceMeters;

   public CompositePreAnalyseLogic2( IPreAnalyseLogic2[] aComponents ) {
      _aComponents = aComponents;

      _aAnalyzeGraphPerformanceMeters = new PerformanceMeter[aComponents.length];
      _aPreInitializePerformanceMeters = new PerformanceMeter[aComponents.length];
      _aPostInitializePerformanceMeters = new PerformanceMeter[aComponents.length];
      _aDumpPreanalysisDataPerformanceMeters = new PerformanceMeter[aComponents.length];
      for( int i = 0; i < _aComponents.length; i++ ) {
         String sClassName = _aComponents[i].getClass().getSimpleName();
         // The three main phases use important meters; the dump phase is timed with an ordinary
         // meter.
         _aAnalyzeGraphPerformanceMeters[i] = UProfiler.getImportantMeter( sClassName + ".analyzeGraph" );
         _aPreInitializePerformanceMeters[i] = UProfiler.getImportantMeter( sClassName + ".preInitialize" );
         _aPostInitializePerformanceMeters[i] = UProfiler.getImportantMeter( sClassName + ".postInitialize" );
         _aDumpPreanalysisDataPerformanceMeters[i] = UProfiler.getMeter( sClassName + ".dumpPreanalysisData" );
      }
   }

   @Override
   public void analyzeGraph( IMethodCfg graph, IProgressMonitor progressMonitor ) throws InitializationFailedException {
      // The graph is passed to every component in turn; a failing component aborts the rest of
      // this graph's pre-analysis.
      for( int i = 0; i < _aComponents.length; i++ ) {
         _aAnalyzeGraphPerformanceMeters[i].start();
         try {
            _aComponents[i].analyzeGraph( graph, progressMonitor );
         }
         finally {
            _aAnalyzeGraphPerformanceMeters[i].stop();
         }
      }
   }

   @Override
   public void postInitialize( IProgressMonitor progressMonitor ) throws InitializationFailedException {
      // Components finish in the same order they were given, so a component that uses another's
      // results must come later in the array.
      for( int i = 0; i < _aComponents.length; i++ ) {
         _aPostInitializePerformanceMeters[i].start();
         try {
            _aComponents[i].postInitialize( progressMonitor );
         }
         finally {
            _aPostInitializePerformanceMeters[i].stop();
         }
      }
   }

   @Override
   public void preInitialize( IParasoftServiceContext context, IProgressMonitor progress )
      throws InitializationFailedException {
      // Initialization failure of one component propagates at once, leaving the components after
      // it uninitialized.
      for( int i = 0; i < _aComponents.length; i++ ) {
         _aPreInitializePerformanceMeters[i].start();
         try {
            _aComponents[i].preInitialize( context, progress );
         }
         finally {
            _aPreInitializePerformanceMeters[i].stop();
         }
      }
   }

   @Override
   public void dumpPreanalysisData( PreanalysisDumper dumper ) {
      // Every component writes into the same dumper, in array order.
      for( int i = 0; i < _aComponents.length; i++ ) {
         _aDumpPreanalysisDataPerformanceMeters[i].start();
         try {
            _aComponents[i].dumpPreanalysisData( dumper );
         }
         finally {
            _aDumpPreanalysisDataPerformanceMeters[i].stop();
         }
      }
   }

}
