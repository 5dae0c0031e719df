package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Interface for preliminary scan of the code, in three steps.
 * Logic should make preparation for full scan in method {@link #postInitialize(IProgressMonitor)}.
 * Methods {@link #analyzeGraph(IMethodCfg, IProgressMonitor)} run once per {@link IMethodCfg}
 * between the calls to {@link #preInitialize(IParasoftServiceContext, IProgressMonitor)} and
 * {@link #postInitialize(IProgressMonitor)}.
 */
public interface IPreAnalyseLogic2 {

   /**
    * First preinitialization phase start.
    *
    * @param iParasoftServiceContext
    * @param progressMonitor
    * @throws InitializationFailedException
    */
   public void preInitialize(IParasoftServiceContext iParasoftServiceContext,
                             IProgressMonitor progressMonitor)
      throws InitializationFailedException;

   /**
    * Analysis of the single methodCfg.
    *
    * @param progress
    * @throws InitializationFailedException
    */
   public void analyzeGraph( IMethodCfg methodCfg, IProgressMonitor progress )
      throws InitializationFailedException;

   /**
    * Phase end, logic should store the result info in local fields.
    *
    * @param progressMonitor
    * @throws InitializationFailedException
    */
   public void postInitialize( IProgressMonitor progressMonitor )
      throws InitializationFailedException;
   
   /**
    * Dumps the preliminary analysis data
    * @param dumper
    */
   public void dumpPreanalysisData( PreanalysisDumper dumper );
}
