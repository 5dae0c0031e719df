package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.ruleengine.IRuleListener;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.util.List;

/**
 * Interface for all rule enforcers. A RuleEnforcer is responsible for
 * interpretation of a single rule.
 * 
 */
public interface IRuleEnforcer {

   /**
    * Shared zero-length array, usable wherever no enforcers are present.
    */
   IRuleEnforcer[] EMPTY = new IRuleEnforcer[0];

   /**
    * Returns a descriptor object describing the enforcer class.
    */
   IRuleDescriptor getDescriptor();

   /**
    * Initializes the rule enforcer.
    */
   void initialize(RuleCheckingContext ruleContext, PathBuildingEnvironment environment, IPathBuilderFactory factory,
         IRuleRunnerFactory runnerFactory);

   /**
    * @return context object for given checking rule
    */
   RuleCheckingContext getContext();

   /**
    * @return {@code true} if should be showed violations which wasn't
    *         validated by different analyzer
    */
   boolean reportUnvalidatedViolations();

   /**
    * Run the enforcer on the CFG, with the selected search scope.
    * 
    * @param searchScope scope of elements to search for violation points, may
    *           be {@code null}
    * @param monitor to show progress, cancel operation, etc.
    */
   void enforce(IControlFlowElement searchScope, IProgressMonitor monitor);

   /**
    * Sets listener to notify when enforcer process. For example this listener
    * should notify about found violation to show it to the user.
    */
   void setListener(IRuleListener listener);

   /**
    * @return listener for user notification
    */
   IRuleListener getListener();

   /**
    * @return presentation provider for displaying path
    */
   IPresentationProvider getPresentationProvider(IViolation violation);

   /**
    * Returns the error message for given rule violation.
    */
   String getErrorMessage(IViolation violation, String arg);

   /**
    * Gets the default "cause" message for current rule.
    * 
    * @return default message for rule
    */
   String getDefaultCauseMessage();

   /**
    * Gets the default message for violation point for current rule.
    * 
    * @return default message for rule
    */
   String getDefaultViolationPointMessage();

   /**
    * Gets the method info provider. Should be initialized before enforcing.
    * 
    * @return informations about methods specific to given rule.
    */
   IMethodInfoProvider getMethodInfoProvider();

   /**
    * Getter for model rule parameters (value can be null). Parameters can be
    * defined at {@link IModelRule}.
    * 
    * @see IModelRule
    */
   ParameterizableMap getRuleParameters();

   /**
    * Returns rule enforcer's path building configuration.
    */
   PathBuildingEnvironment getPathBuildingEnvironment();

   /**
    * Tests whether element can be considered as a suspicious point for the rule implemented by the given enforcer.
    */
   boolean canBeSuspiciousPoint(IPathElement element);

   /**
    * Tests whether a suspicious point was found inside the given method thus making the finding of the violation in
    * the given method possible.
    */
   boolean canContainSuspiciousPoint(IModelMethod method);

   /**
    * Checks whether linear path is built before a suspicious point, i.e. whether the path builder is called
    * during found suspicious point simulation or before it.
    * @return {@code true} if paths are built before any rule state.
    */
   boolean shouldBuildLinearPathBeforeSuspiciousPoint();

   /**
    * Checks whether virtual/interface methods is executed in terms of execution suspicious point.
    * @return {@code true} if any method can be executed in terms of execution suspicious point.
    */
   boolean allowOverridingMethodsForSuspiciousPoint();

   /**
    * Notifies the rule enforcer about a found violation.
    * @param violation the violation
    * @return {@code true} if the violation has to be reported to the listener, {@code false} otherwise
    */
   boolean notifyViolationFound(IViolation violation);

   /**
    * @return all sub enforcers of this enforcer.
    */
   List<IRuleEnforcer> getSubEnforcers();

   /**
    * Finalize rule enforcing by calling listener and removing old data.
    */
   void finalizeEnforce();
}
