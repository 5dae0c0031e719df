/*
 * Follows one object through an ordered series of modelled method calls and hands each step to
 * subclass hooks that decide what is a violation. Each model aspect id yields one method-call
 * matcher, in order. At a method exit matched by matcher 0, the suspicious point matcher records
 * the call's target as the main variable and puts the collected region into tracked set 0. While a
 * path is simulated, the detector does three things. Entering a method of matcher i on a region
 * held in set i-1 calls moveTrackedRegions. Passing a tracked object into a call, or defining a
 * captured or dynamically typed local that holds it, resets the sets through clearTrackedRegions.
 * Removing the last tracked region calls handleMainTrackedVariableScopeEnd.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.CallMethodsSequencePresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rule enforcer for rules that detect an incorrect invocation of one or more
 * methods of the same object (sequence, number of calls, etc.).
 * 
 * Derived rule enforcers need to:
 * 1. override clearTrackedRegions in order to correctly reset and organize tracked variables (by default all tracked sets are cleared)
 * 2. implement handleMainTrackedVariableScopeEnd to process the end of life of the main tracked variable (depending on previous existence of called methods it may be correct or incorrect behavior)
 * 3. implement moveTrackedRegions to process a region when next method is called (it may be incorrect behavior, ignored, or simply organizing regions from one set to another)
 */
public abstract class CallMethodsSequenceRuleEnforcer extends ForwardRuleEnforcer
{
   private IRuleDescriptor _descriptor = null;
   /**
    * One matcher per aspect id, in sequence order: index 0 selects the calls that start tracking,
    * and index i (i ≥ 1) selects the calls that advance regions out of tracked set i-1.
    */
   private List<IMethodCallMatcher<ModelMethodDescriptor>> _methodCallMatchers = null;
   /**
    * Target object of the latest start call seen by the suspicious point matcher; it is
    * overwritten on every match and stays null until the first one.
    */
   private ITyped _mainVariable = null;
   
  
   /**
    * aModelAspectIds and asAttributes are read pairwise by index, so asAttributes needs at least
    * as many entries as there are aspect ids; the order of the ids fixes the order of the
    * sequence.
    */
   protected CallMethodsSequenceRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor,
      InputStream[] modelUrls, ModelAspectId[] aModelAspectIds, String[] asAttributes)
   {
      super(parameters);
      
      _descriptor = descriptor;
      IModelInterpreter[] aModelInterpreters = new IModelInterpreter[ aModelAspectIds.length ];
      for( int i = 0; i < aModelInterpreters.length; i++ ) {
         aModelInterpreters[ i ] = new SingleAffectedValueInterpreter(aModelAspectIds[i], asAttributes[i]);
      }
      // All interpreters go into one model built from the same streams; each matcher below then
      // takes the modeler for its own aspect id.
      IModelersBuilder<ModelMethodDescriptor> modelBuilder = UModels.buildModel(modelUrls, aModelInterpreters);
      
      _methodCallMatchers = new ArrayList<IMethodCallMatcher<ModelMethodDescriptor>>(); 
      for( int i = 0; i < aModelAspectIds.length; i++ ) {
         _methodCallMatchers.add( new MethodCallMatcher<ModelMethodDescriptor>(modelBuilder.getModeler(aModelAspectIds[ i ])));
      }
   }

   @Override
   public IRuleDescriptor getDescriptor()
   {
      return _descriptor;
   }
   
   protected ITyped getMainVariable() 
   {
      return _mainVariable;
   }
   
   /**
    * New regions always enter set 0, the first step of the sequence.
    */
   private void addTrackedRegion(SimulationBasedRuleEnforcer.RuleState state, Region trackedRegion) {
      state.getTrackedSetsArrayList().get(0).add(trackedRegion);
   }
   
   /**
    * Default reset used when a tracked object escapes: every set is emptied, so checking starts
    * over at the next start call.
    */
   protected void clearTrackedRegions(SimulationBasedRuleEnforcer.RuleState state)
   {
      for (TrackedSet trackedRegions : state.getTrackedSetsArrayList())
      {
         trackedRegions.clear();
      }
   }
   
   /**
    * A null region is never tracked, which lets callers pass unresolved regions straight in.
    */
   private static boolean isTrackedRegion(SimulationBasedRuleEnforcer.RuleState state, Region r,
         int trackedSetIndex)
   {
      return r != null && state.getTrackedSetsArrayList().get( trackedSetIndex ).contains( r );
   }
   
   private static boolean isTrackedRegion(SimulationBasedRuleEnforcer.RuleState state, Region r)
   {
      for (int i = 0; i < state.getTrackedSetsArrayList().size(); ++i)
      {
         if (isTrackedRegion(state, r, i))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Sums the snapshot sizes of all sets; regionRemoval uses this total to see that only one
    * tracked region is left.
    */
   private static int getNumberOfTrackedRegions(SimulationBasedRuleEnforcer.RuleState state)
   {
      int nRegions = 0;
      for (TrackedSet set : state.getTrackedSetsArrayList())
      {
         nRegions += set.getSnapshotSet().size();
      }
      return nRegions;
   }

   @Override
   protected String[] getTrackedSetsKeys() {
      // One key per transition between consecutive matchers, so n matchers give n-1 keys; e.g.
      // three matchers give "Tracked variables" and "Tracked variables 1".
      String[] asTrackedSetKeys = new String[_methodCallMatchers.size() - 1];
      for (int i = 0; i < asTrackedSetKeys.length; i++) {
         asTrackedSetKeys[i] = "Tracked variables";
         if (i > 0) asTrackedSetKeys[i] = asTrackedSetKeys[i] + ' ' + i;
      }
      return asTrackedSetKeys;
   }
   
   /**
    * Called by the detector when the removed region is tracked and is the only tracked region
    * left; the detector is passed so the subclass can read its path or violate on it.
    */
   protected abstract void handleMainTrackedVariableScopeEnd(ViolationDetector detector, Region trackedRegion);

   
   /**
    * Called when a method of matcher i is entered on a region held in set i-1, with
    * beginningSequenceIndex equal to i-1; the subclass decides whether regions move on, are
    * dropped, or count as a violation.
    */
   protected abstract void moveTrackedRegions(SimulationBasedRuleEnforcer.RuleState state, int beginningSequenceIndex);

   @Override
   protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
      return new CallMethodsSequenceSuspiciousPointMatcher(state);
   }
   
   @Override
   protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state)
   {
      return new CallMethodsSequenceViolationDetector(state);
   }

   @Override
   protected IPresentationProvider createPresentationProvider(IViolation violation)
   {
      return new CallMethodsSequencePresentationProvider(violation, getTrackedSetsKeys());
   }

   /**
    * Only method exits can be suspicious points, which matches the MethodExit check in the
    * matcher's preSimulation.
    */
   @Override
   public boolean canBeSuspiciousPointImpl(IPathElement element)
   {
      return (element instanceof MethodExit);
   }
   
   private final class CallMethodsSequenceSuspiciousPointMatcher extends
         ForwardSuspiciousPointMatcher {

      private CallMethodsSequenceSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
         super(state);
      }

      @Override
      public boolean preSimulation(IPathElement currentElement) {
         if (currentElement instanceof MethodExit) {
            MethodExit methodExit = (MethodExit) currentElement;
            SimulationBasedRuleEnforcer.RuleState state = getState();
            ISimulationContext context = state.getSimulationContext();
            // Start of the sequence: a non-null region here means the exit is matched by matcher
            // 0, and that region begins to be tracked.
            Region mainValue = ExpressionValueRegionsCollector.getFirstVisitedRegion(_methodCallMatchers.get(0), methodExit, context);
            if (mainValue != null) {
               // 1/ set this object as the main one
               // 2/ add first tracked region
               IMethodCall methodCall = methodExit.getMethodCall();
               // The main variable is taken from the call's target object, while the tracked
               // region comes from the collector above.
               CallMethodsSequenceRuleEnforcer.this._mainVariable = methodCall.getTargetObject();
               addTrackedRegion(state, mainValue);
            }
         }
         // Always returns true, so simulation continues whether or not the exit matched.
         return true;
      }
   }
   
   private final class CallMethodsSequenceViolationDetector extends ForwardViolationDetector
   {
      /**
       * Previous element seen by preSimulation; it lets a MethodExit that comes straight after a
       * MethodEntering be recognised as the return of a call.
       */
      private IPathElement _lastElement = null;

      private CallMethodsSequenceViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState)
      {
         super(ruleState);
      }

      @Override
      public boolean preSimulation(IPathElement element)
      {
         SimulationBasedRuleEnforcer.RuleState state = getState();

         Region r;
         // a call of a later method in the sequence moves the tracked regions of the preceding step on
         if (element instanceof MethodEntering) {
            MethodEntering methodEntering = (MethodEntering) element;
            // Matcher 0 is skipped because it only starts tracking. For each later matcher i, the
            // region found at the entry is resolved to a tracked region, directly or through one
            // reference, and the step is advanced if that region is in set i-1. For example, with
            // three matchers, entering a call of matcher 1 on a region in set 0 calls
            // moveTrackedRegions(state, 0).
            for (int i = 1; i < _methodCallMatchers.size(); ++i) {
               IMethodCallMatcher<ModelMethodDescriptor> matcher = _methodCallMatchers.get(i);
               r = ExpressionValueRegionsCollector.getFirstVisitedRegion(matcher, methodEntering, state.getSimulationContext());
               r = getViolationRegion(r);
               if (isTrackedRegion(state, r, i - 1)) {
                  moveTrackedRegions(state, i - 1);
               }
            }
         }
         // values passed to a called method stop being tracked; the target object
         // only when it is not tracked itself
         else if (element instanceof MethodExit && _lastElement instanceof MethodEntering)
         {
            // Collects every lvalue argument of the call as a possible escape.
            MethodExit methodExit = (MethodExit) element;
            IMethodCall call = methodExit.getMethodCall();
            List<ILValue> lhsValues = new ArrayList<ILValue>();
            ISimpleExpression[] parameters = call.getParameters();
            for (int i = 0; i < parameters.length; i++)
            {
               if (parameters[i] instanceof ILValue)
               {
                  lhsValues.add((ILValue) parameters[i]);
               }
            }
            if (call.getTargetObject() instanceof ILValue)
            {
               ILValue targetValue = (ILValue) call.getTargetObject();
               r = USimulationState.getRegionNoListening(state.getSimulationContext(), targetValue);
               r = getViolationRegion(r);
               // The target is added only when it resolves to no tracked region, so calling a
               // method on the tracked object itself does not reset tracking.
               if (r == null)
               {
                  lhsValues.add(targetValue);
               }
            }

            for (ILValue value : lhsValues)
            {
               r = USimulationState.getRegionNoListening(state.getSimulationContext(), value);
               // A fresh visited set per value; it only guards against cycles among compound
               // sub-region bindings.
               clearIfRegionInTracked(r, new HashSet<Region>());
            }
         }

         // Stored before delegating, so the next call sees this element as the previous one.
         _lastElement = element;
         return super.preSimulation(element);
      }

      @Override
      public void postSimulation(IPathElement element)
      {
         super.postSimulation(element);

         // A defined captured or dynamically typed local variable stops
         // the tracking.
         if (element instanceof ISingleDefinition)
         {
            ISingleDefinition singleDefinitionElement = (ISingleDefinition) element;
            ILValue lhsLVal = singleDefinitionElement.getDefinedVariable();
            if (lhsLVal instanceof LocalVariable && (UFlags.isCaptured(((LocalVariable) lhsLVal).getFlags()) ||
                                                    UFlags.isDynamicType(((LocalVariable) lhsLVal).getFlags())))
            {
               Region lhsRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), lhsLVal);
               // A variable with no region in the path's simulation state is skipped.
               if (lhsRegion != null)
               {
                  clearIfRegionInTracked(lhsRegion, new HashSet<Region>());
               }
            }
         }
      }

      @Override
      public void regionRemoval(Region region)
      {
         SimulationBasedRuleEnforcer.RuleState state = getState();
         // The removed region is resolved through getViolationRegion, so removing a region that
         // references the tracked object also counts.
         Region trackedRegion = getViolationRegion(region);
         if (isTrackedRegion(state, trackedRegion))
         {
            // The hook runs only when exactly one region is tracked in total, that is, when the
            // last one goes; the superclass call comes after the hook.
            if (getNumberOfTrackedRegions(state) == 1)
            {
               /* The last tracked region goes out of scope */
               handleMainTrackedVariableScopeEnd(this, trackedRegion);
            }
         }
         super.regionRemoval(region);
      }

      /**
       * Returns r if it is tracked, else its reference target if that is tracked, else null; only
       * one level of reference is followed.
       */
      private Region getViolationRegion(Region r)
      {
         if (r == null)
         {
            return null;
         }
         SimulationBasedRuleEnforcer.RuleState state = getState();
         if (isTrackedRegion(state, r))
         {
            return r;
         }
         Region referenceTarget = USimulationStateReading.getReferenceTarget(state.getSimulationState(), r);
         if (isTrackedRegion(state, referenceTarget))
         {
            return referenceTarget;
         }
         return null;
      }

      /** 
       * On scope changes we consider it is a reallocation of the object so we have to reset violations and start checking the sequence from scratch.
       * Sub-regions of a compound target are processed as well.
       */
      private void clearIfRegionInTracked(Region r, Set<Region> processedRegions)
      {
         // Set.add returns false for a region already visited, which ends the recursion through
         // bindings that lead back to it.
         if (!processedRegions.add(r))
         {
            return;
         }
         SimulationBasedRuleEnforcer.RuleState state = getState();
         Region violationRegion = getViolationRegion(r);
         if (violationRegion != null)
         {
            // A tracked hit resets the sets through the overridable clearTrackedRegions, and the
            // walk still goes on into sub-regions.
            clearTrackedRegions(state);
         }
         SimulationState simulationState = state.getSimulationState();
         Value targetValue = simulationState.getValue(r);
         // Follows the value stored in r to the region it references; when that region is
         // compound, the bindings of each sub-region are checked recursively.
         Region compound = simulationState.getReferenceTarget(targetValue);
         if (compound instanceof CompoundRegion<?>)
         {
            CompoundRegion<?> cr = (CompoundRegion<?>) compound;
            for (Region subRegion : cr.getSubRegions())
            {
               for (SubRegionBinding binding : simulationState
                     .getSubRegionBindings(subRegion))
               {
                  Region bindingRegion = binding.getRegion();
                  // skip bindings of a region to its own containing region
                  if (!bindingRegion.equals(binding.getContainingRegion()))
                     clearIfRegionInTracked(bindingRegion, processedRegions);
               }
            }
         }
      }

      @Override
      public PresentationInformation getPresentation()
      {
         String suspiciousPointDescription;
         // "P" marks a detector that found a violation and "N" one that did not; it is shown
         // together with the current tracked sets.
         if (hasViolation())
         {
            suspiciousPointDescription = "P";
         }
         else
         {
            suspiciousPointDescription = "N";
         }
         return new PresentationInformation(suspiciousPointDescription,
                                            getState().getTrackedSetsArrayList());
      }
   }
}
