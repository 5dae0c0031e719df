package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * Interface logic intended to be used for preliminary scan the code.
 * Logic should make preparation for full scan in method {@link #initialize}.
 */
public interface IPreAnalyseLogic {

   /**
    * Initializes the preprocessing logic. When it is called, the logic
    * can collect and store information about program that is used by
    * thrown types matcher.
    *
    * Note: this interface supports the old api that builds data structures to be used in
    * the second part of preanalysis, where they are made read only. The most flexible api
    * is for every preanalysis step not to build structures but just find out information
    * needed for the second step at the point where it ic ommon with the first step.
    * See {@link IPreAnalyseLogic2}. To be used in new code.
    *
    * @param context service context
    * @param progressMonitor progress monitor that is used to display information to the user
    *        about currently done work and to provide user possibility to interrupt the building
    * @throws InitializationFailedException if initialization process failed
    */
   public void initialize( IParasoftServiceContext context, IProgressMonitor progressMonitor )
   throws InitializationFailedException;
}
