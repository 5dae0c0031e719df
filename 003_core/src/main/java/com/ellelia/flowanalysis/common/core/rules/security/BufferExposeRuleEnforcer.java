/*
 * Flags public methods that return a buffer derived from a modeled buffer-copy call, using forward
 * simulation over method paths. Two matchers are built once from the model streams: one for
 * buffer-copy calls and one for calls modeled as returning their receiver's buffer. The
 * suspicious-point matcher starts tracking the region found for a buffer-copy call at each method
 * exit. The violation detector then reports any tracked lvalue returned from a public method, and
 * after each exit it passes tracking from a tracked receiver region to the variable that receives
 * the call's result.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.UTracked;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;

public class BufferExposeRuleEnforcer extends ForwardRuleEnforcer {

   /**
    * Matches calls described by the "buffer_copy" model aspect; only the suspicious-point matcher
    * reads it, to choose regions to start tracking.
    */
   private IMethodCallMatcher<ModelMethodDescriptor> _bufferCopyMatcher              = null;
   /**
    * Matches calls described by the "this_buffer_returned" aspect; only the violation detector
    * reads it, to carry tracking onto a call's result.
    */
   private IMethodCallMatcher<ModelMethodDescriptor> _thisBufferReturnMatcher        = null;

   public BufferExposeRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream[] models) {
      super(parameters, descriptor);

      // Both aspects are read from the same model streams in one build, and each interpreter ties
      // an aspect id to its key string in the models.
      IModelInterpreter[] modelInterpreters = new IModelInterpreter[]{
         new SimpleModelAspectInterpreter(ModelAspectId.BUFFER_COPY_MODEL, "buffer_copy"), //$NON-NLS-1$
         new SimpleModelAspectInterpreter(ModelAspectId.THIS_BUFFER_RETURNED_MODEL, "this_buffer_returned"), //$NON-NLS-1$
      };
      IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(models, modelInterpreters);

      _bufferCopyMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.BUFFER_COPY_MODEL));
      _thisBufferReturnMatcher = new MethodCallMatcher<>(builder.getModeler(ModelAspectId.THIS_BUFFER_RETURNED_MODEL));
   }

   @Override
   public boolean canBeSuspiciousPointImpl(IPathElement element) {
      // Method exits are the only elements the suspicious-point matcher inspects, so other
      // elements are excluded here.
      return element instanceof MethodExit;
   }

   @Override
   protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
      return new BufferExposeSPMatcher(state);
   }

   @Override
   protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
      return new BufferExposeViolationDetector(state);
   }

   final private class BufferExposeSPMatcher extends ForwardSuspiciousPointMatcher {

      protected BufferExposeSPMatcher( SimulationBasedRuleEnforcer.RuleState ruleState ) {
         super(ruleState);
      }

      @Override
      public boolean preSimulation(IPathElement element) {
         if (element instanceof MethodExit) {
            MethodExit methodExit = (MethodExit)element;
            // A null region means this exit is not a matched buffer-copy call, so nothing is
            // tracked.
            Region region = ExpressionValueRegionsCollector.getFirstVisitedRegion(
               _bufferCopyMatcher, methodExit, getSimulationContext());
            if (region != null) {
               addTracked(region);
            }
         }
         // Delegates afterwards so the base forward matching still runs for every element, matched
         // or not.
         return super.preSimulation(element);
      }
   }

   final private class BufferExposeViolationDetector extends ForwardViolationDetector {

      protected BufferExposeViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
         super(ruleState);
      }

      private boolean isElementInPublicMethod(IPathElement element) {
         // Reads the modifier flags of the method whose CFG contains the element, not of any
         // called method.
         return UFlags.isPublic(element.getCfgElement().getCfg().getMethod().getFlags());
      }

      @Override
      public boolean preSimulation(IPathElement element) {
         /*
          * 1. Check return statement in public method 
          * 2. Check the returned value is tracked
          */
         if (element instanceof IReturnStatement &&
            isElementInPublicMethod(element)) {
            IReturnStatement returnStatement = (IReturnStatement)element;
            ISimpleExpression returnedValue = returnStatement.getReturnedValue();
            // Only lvalue results can carry tracked regions; other simple expressions such as
            // constants are skipped.
            if (returnedValue instanceof ILValue &&
               UTracked.containsTracked((ILValue)returnedValue, getState())) {
               // Reports with the first error message pattern, so the descriptor must supply at
               // least one.
               violate(BufferExposeRuleEnforcer.this,
                  BufferExposeRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0]);
            }
         }

         return super.preSimulation(element);
      }

      @Override
      public void postSimulation(IPathElement element) {
         if (element instanceof MethodExit) {
            MethodExit methodExit = (MethodExit)element;
            Region region = ExpressionValueRegionsCollector.getFirstVisitedRegion(
               _thisBufferReturnMatcher, methodExit, getSimulationContext());
            // A call whose result is not assigned has no variable to receive tracking, so it is
            // skipped.
            if (region != null && methodExit.getDefinedVariable() != null) {

               // Tracking passes on only when the receiver's buffer region is already tracked; for
               // example, if a copied buffer is tracked and such a call assigns x, x's region
               // becomes tracked and a later public "return x" is reported.
               if (getState().getDefaultTrackedSet().contains(region)) {
                  // Read after simulation, when the exit has already written the defined variable
                  // into the path state.
                  Region returnedRegion = USimulationStateReading.
                     getRegion(getPath().getSimulationState(), methodExit.getDefinedVariable());
                  if (returnedRegion != null) {
                     addTracked(returnedRegion);
                  }
               }
            }
         }
      }
   }

}
