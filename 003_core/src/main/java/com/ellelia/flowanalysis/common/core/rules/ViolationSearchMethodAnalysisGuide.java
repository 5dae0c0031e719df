/*
 * Tells the path analyser how costly it is to enter a called method on a given path. getPenalty
 * reads the rule listener from the path's rule state. A method with a force-analysis model
 * property costs 0. Otherwise an explicit yes or no from the rule is mapped by
 * UMethodAnalysisGuide, and without either the target's complexity is used. This guide always
 * enters methods and never allows a path that skips the call. Every penalty computation is timed
 * by one static meter, and runtime failures are rethrown with the call and path attached.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.PathProcessingException;
import com.ellelia.flowanalysis.common.core.analyser.UMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

/**
 * Method analysis guide for violation search rules. Does not allow paths without method entering.
 * @see ViolationCheckMethodAnalysisGuide
 */
 public class ViolationSearchMethodAnalysisGuide implements IMethodAnalysisGuide {

   /**
    * Protected, so instances come from subclasses or from this package.
    */
   protected ViolationSearchMethodAnalysisGuide() {}

   @Override
   public int getPenalty( final FlowPath path, final MethodCallPathElement methodCallPathElement ) {
      _PERFORMANCE_METER.start();
      try {
         // Assumes the path state is a RuleState. A failed cast is caught below and wrapped like
         // any other runtime error.
         final SimulationBasedRuleEnforcer.RuleState ruleState = (SimulationBasedRuleEnforcer.RuleState)path.getState();
         final RuleListener ruleListener = ruleState.getRuleListener();

         // The force-analysis property takes priority over the rule's own preference.
         if (shouldForceAnalysis(methodCallPathElement, ruleListener.getMethodInfoProvider())){
            return 0;
         }

         final Boolean ruleGuide = ruleListener.shouldProcessMethodBody();
         if (ruleGuide != null) {
            return UMethodAnalysisGuide.getPenalty(ruleGuide);
         } else {
            final IMethodInfo targetMethodInfo = ruleListener.getMethodInfoProvider()
               .getMethodInfo( methodCallPathElement.getTargetMethod() );
            // With no preference from the rule, heavier methods cost more to enter.
            return targetMethodInfo.getComplexity();
         }
      } catch (RuntimeException exception) {
         // Wrapping adds the method call and path, so a failure in one guide decision can be
         // traced to its location.
         throw new PathProcessingException( "Method analysis guide error. Method call: "
            + methodCallPathElement, path, exception );
      } finally {
         // Runs on every exit, including the early returns and thrown exceptions, so the meter is
         // always stopped.
         _PERFORMANCE_METER.stop();
      }
   }

   @Override
   public boolean allowPathWithoutMethodEntering( final FlowPath path, final MethodCallPathElement methodCallPathElement ) {
      return false;
   }

   @Override
   public boolean enterToMethods(FlowPath path, MethodCallPathElement methodCallPathElement) {
      return true;
   }

   private static boolean shouldForceAnalysis(final MethodCallPathElement methodCallPathElement,
      final IMethodInfoProvider methodInfoProvider) {
      final IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
      // A call without a resolved target method is never forced.
      return targetMethod != null &&
             methodInfoProvider.getModelProperty(targetMethod, ModelAspectId.FORCEANALYSIS_METHOD) != null;
   }

   /**
    * Shared by all instances and threads, so the timings add up across every guide.
    */
   private static final PerformanceMeter _PERFORMANCE_METER = UProfiler.getMeter( "Violation search method analysis guide" );
}
