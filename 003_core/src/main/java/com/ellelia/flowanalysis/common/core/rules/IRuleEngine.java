package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPathBuilder;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

/**
 * Public interface of {@link RuleEngine}. This engine is responsible for analyzing
 * rules.
 * 
 */
public interface IRuleEngine {

   /**
    * Process analysis of rules starting from given {@link IControlFlowElement}.
    * 
    * @param searchScope scope of elements to search for violation points, may
    *           be null
    * @param monitor to show progress, cancel operation, etc.
    */
   void enforce(IControlFlowElement searchScope, IProgressMonitor monitor);

   /**
    * @return object responsible for completing paths of reported violations
    */
   RuleEngine.AbstractPathBeginningCompleter getPathBeginningCompleter();

   /**
    * @return factory responsible for path builders
    */
   AbstractPathBuilder getPathBuilder();
}
