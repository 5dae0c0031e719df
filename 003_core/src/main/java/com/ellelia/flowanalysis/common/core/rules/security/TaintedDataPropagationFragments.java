/*
 * Tracks tainted data across simulated method calls so that a tainted-data rule knows which memory
 * regions carry untrusted values. The factory method picks a fragment chain from two flags: a
 * validation fragment that untaints regions a sanitizing call covers, a propagation fragment that
 * spreads taint across a call, or both in that order. For each call, the propagation fragment
 * first finds the regions of the return value, the arguments and the target object, either from
 * the callee frame or from the call site. It then records which of them are tracked and asks the
 * descriptor provider which slots become tainted. Finally it pushes taint from the tainted inputs
 * to the affected outputs through the shared TrackedSet and Propagation.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.utils.UTypes;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.AffectedValuesWithSubregionsTraverser;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.UTracked;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.MethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.PropagationDescriptor;
import com.ellelia.flowanalysis.common.language.models.UMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataMethodDescriptor;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.StartsWithMatcher;

import java.util.ArrayList;
import java.util.Collection;

/*
 * Code pattern:
 *   1) parameters traversal fragment.
 * 	 2) validation method calls fragment.
 *   3) tainted data propagation fragment.
 * Detected methods:
 *   all methods detected by taintingMethodsMatcher
 * Actions performed:
 *   SimulationBasedRuleEnforcer.RuleState.getTrackedSet() is used to hold track of tainted regions.
 *   In parameters traversal fragment: taintingMethodsMatcher is used to match calls represented by this elements and when
 *   the match is found, all tainted data parameters are added to taintedData trackedSet.
 *   In validation method calls fragment: validationMethodsMatcher is used to match validation methods
 *   and when the match is found all parameters that validation method is sanitizing, are removed from tainted parameters container.
 *   With every method visited by simulation, additional tainted containers are deducted from already known tainted containers
 *   with propagationGuide matcher. The result is then added to taintedData trackedSet.
 */
public class TaintedDataPropagationFragments extends TaintedDataFragments {

	/**
	 * Gives the descriptor of a sanitizing method for a call; a null result means the call is not
	 * a validation method.
	 */
	private final IMethodCallMatcher _validationMethodsMatcher;
	/**
	 * Recognises calls that introduce taint themselves, so propagation can skip a source of the
	 * same kind as the tracked cause.
	 */
	private final IMethodCallMatcher _taintingMethodsMatcher;
	/**
	 * Not final because setPropagationGuide can replace it after construction; later calls to
	 * process consult the new guide.
	 */
	private MethodPropagationGuide _propagationGuide;
	/**
	 * Looks up a modeled propagation descriptor for a target method; a null result sends the call
	 * down the non-modeled, type-based path.
	 */
	private final AbstractMethodMatcher<PropagationDescriptor> _propagationMatcher;
	private final boolean _isValidationNeeded;
	private final boolean _isPropagationNeeded;

	/**
	 * Enables both validation and propagation with the default propagation guide.
	 */
	protected TaintedDataPropagationFragments(IMethodCallMatcher validationMethodsMatcher, IMethodCallMatcher taintingMethodsMatcher, String ruleId) {
		this(validationMethodsMatcher, taintingMethodsMatcher, ruleId, true, true);
	}

	/**
	 * @param isValidationNeeded Informs if ValidationMethod should be used.
	 * @param isPropagationNeeded Informs if PropagationFragment should be used.
	 */
	protected TaintedDataPropagationFragments(IMethodCallMatcher validationMethodsMatcher, IMethodCallMatcher taintingMethodsMatcher,
			String ruleId, boolean isValidationNeeded, boolean isPropagationNeeded) {
		// Uses a fresh DefaultMethodPropagationGuide, so no call is skipped beyond what that guide
		// decides.
		this(validationMethodsMatcher, taintingMethodsMatcher, new DefaultMethodPropagationGuide(), ruleId, isValidationNeeded, isPropagationNeeded);
	}

	public TaintedDataPropagationFragments(IMethodCallMatcher validationMethodsMatcher, IMethodCallMatcher taintingMethodsMatcher,
			MethodPropagationGuide propagationGuide, String ruleId, boolean isValidationNeeded, boolean isPropagationNeeded) {
		_validationMethodsMatcher = validationMethodsMatcher;
		_taintingMethodsMatcher = taintingMethodsMatcher;
		_propagationGuide = propagationGuide;
		// Only models whose id starts with the rule id followed by "#PROPAGATION" are matched, so
		// each rule sees its own propagation models.
		_propagationMatcher = UModels.getModeler(ModelAspectId.PROPAGATION, (ISimpleMatcher) new StartsWithMatcher(ruleId + "#PROPAGATION")); //$NON-NLS-1$
		_isValidationNeeded = isValidationNeeded;
		_isPropagationNeeded = isPropagationNeeded;
	}

	@Override
	protected ITaintedDataRuleFragment createParametersProcessingFragments() {
		// When validation is off the propagation fragment is returned alone, and
		// _isPropagationNeeded is not consulted in that case.
		if(!_isValidationNeeded) {
			return new PropagationFragment();
		} else if(!_isPropagationNeeded) { // here _isValidationNeeded must be true
			return new ValidationMethodFragment();
		} else { // both _isValidationNeeded and _isPropagationNeeded are true
			// Validation comes first so that regions a sanitizer cleans are untracked before
			// propagation runs on the same call.
			return new CompositeTaintedDataRuleFragment(new ValidationMethodFragment(), new PropagationFragment());
		}
	}


	/**
	 * Untaints the regions a matched validation method sanitizes, using the descriptor to choose
	 * which arguments, target object or return value count as cleaned.
	 */
	protected class ValidationMethodFragment implements ITaintedDataRuleFragment {
		public ValidationMethodFragment(){}

		@Override
		public boolean process(MethodCallPathElement methodCallElement, SimulationBasedRuleEnforcer.RuleState ruleState,
				TrackedSet trackedSet, Propagation propagation) {
			IMethodCall methodCall = methodCallElement.getMethodCall();
			PathSimulationState simulationState = ruleState.getSimulationState();
			IMethodDescriptor descriptor = (IMethodDescriptor) _validationMethodsMatcher.getAssociatedObject(methodCall,
					methodCallElement.getTargetMethod(), simulationState);

			// No descriptor means this is not a validation call; the tracked set is left unchanged
			// and true is returned.
			if (descriptor == null) {
				return true;
			}

			// The affected regions are resolved inside the callee, from the frame of the
			// validation method itself.
			Collection<Region> affectedRegions = AffectedValuesTraverser.ALL_TRAVERSER
					.getAffectedRegionsInsideOfMethod(methodCall, descriptor, ruleState.getSimulationContext());
			UTracked.removeAllReferences(trackedSet, affectedRegions, simulationState);
			// Both the regions and the targets they point to are untracked, so a cleaned pointer
			// or array does not keep its pointee tainted.
			UTracked.removeAllReferenceTargets(trackedSet, affectedRegions, simulationState);
			return false;
		}

	}

	/**
	 * Spreads taint from the tracked inputs of a call to the outputs that the model, or the
	 * type-based fallback, says receive data.
	 */
	protected class PropagationFragment implements ITaintedDataRuleFragment {
		public PropagationFragment(){}

		@Override
		public boolean process(MethodCallPathElement methodCallElement, SimulationBasedRuleEnforcer.RuleState ruleState,
				TrackedSet trackedSet, Propagation propagation) {

			final PathSimulationState simulationState = ruleState.getSimulationState();
			final IMethodCall methodCall = methodCallElement.getMethodCall();
			TaintedDataMethodDescriptor descriptor = (TaintedDataMethodDescriptor) _taintingMethodsMatcher.getAssociatedObject(methodCall, methodCallElement.getTargetMethod(), simulationState);
			// The legacy-message setting is per rule, and it changes which cause text is compared
			// with the tainting descriptor's message below.
			boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(ruleState.getEnforcer().getDescriptor().getRuleDescription().getRuleId());
			String causeMessage = CommonTaintedDataUtil.getCauseMessage(trackedSet, bLegacyMessage);
			// When the tracked set yields no cause message, the rule state's cause message is used
			// instead.
			if (causeMessage == null) {
				causeMessage = ruleState.getCauseMessage();
			}
			// a tainting method of the same kind as the tracked cause is not propagated through
			boolean taintingMethodOfSameType = descriptor != null && (causeMessage == null || causeMessage.equals(descriptor.getMessage(bLegacyMessage)));
			if (_propagationGuide.shouldBeSkipped(methodCallElement, ruleState) || taintingMethodOfSameType) {
				return true;
			} else {
				// Reads the top frame of the call stack; whether it belongs to the callee decides
				// where regions are read from.
				IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();

				// The top frame is the callee's only when its method is the entered target or the
				// call's target; an overload or another method with the same name is not.
				boolean insideMethod = variables.getMethod().equals(methodCallElement.getTargetMethod()) || variables.getMethod().equals(methodCall.getTargetMethod());
				ISimulationContext context = ruleState.getSimulationContext();

				Region returnedValueRegion = null;
				Region targetObjectRegion = null;
				Region[] parametersRegions = null;

				// Inside the callee, the regions come straight from the frame's returned,
				// actual-parameter and target-object regions.
				if (insideMethod) {
					returnedValueRegion = variables.getReturnedRegion();
					parametersRegions = variables.getActualParameterRegions();
					targetObjectRegion = variables.getTargetObjectRegion();
				} else { // call to a target method
					// At the call site only lvalue expressions have regions; a void call, a
					// constant argument or a non-lvalue target object leaves the slot null.
					ILValue returnedVariable = methodCall.getDefinedVariable();
					if(returnedVariable != null) {
						returnedValueRegion = USimulationStateReading.getRegion(simulationState, returnedVariable);
					}

					ISimpleExpression[] methodParameters = methodCall.getParameters();
					parametersRegions = new Region[methodParameters.length];
					for (int i = 0; i < methodParameters.length; i++) {
						ISimpleExpression parameter = methodParameters[i];
						if(parameter instanceof ILValue){
							// Non-lvalue arguments keep a null entry, which isVariableTracked
							// later turns into NOT_AFFECTED.
							parametersRegions[i] = USimulationStateReading.getRegion(simulationState, (ILValue)parameter);
						}
					}

					ITyped targetObject = methodCall.getTargetObject();
					if(targetObject instanceof ILValue) {
						targetObjectRegion = USimulationStateReading.getRegion(simulationState, (ILValue)targetObject);
					}
				}

				Pair<IMethodDescriptor, IMethodDescriptor> resultPropagations;
				PropagationDescriptor d = _propagationMatcher.getAssociatedObject(methodCall.getTargetMethod());
				// For a method without a propagation model, transitions are first walked from
				// every argument and target region that is not yet tracked, together with their
				// pointees, to propagate forward through them.
				if (d == null){
					ArrayList<Region> container = new ArrayList<>();
					for (int i = 0; i < parametersRegions.length; i++) {
						addRegionsToContainer(container, parametersRegions[i], simulationState, trackedSet);
					}

					addRegionsToContainer(container, targetObjectRegion, simulationState, trackedSet);

					trackedSet.visitReachableTransitions(container, new ForwardPropagatingVisitor(propagation, ruleState, trackedSet),
							ruleState.getSimulationState(), true);

				}
				// The tracked state of each slot is packed into a MethodDescriptor, which is the
				// tainted-input side that the provider reads.
				IMethodDescriptor.LValueDescriptor returnedValueDescriptor = isVariableTracked(returnedValueRegion, simulationState, trackedSet);
				IMethodDescriptor.LValueDescriptor targetObjectDescriptor = isVariableTracked(targetObjectRegion, simulationState, trackedSet);
				IMethodDescriptor.LValueDescriptor[] parameterDescriptors = new IMethodDescriptor.LValueDescriptor[parametersRegions.length];
				for (int i = 0; i < parameterDescriptors.length; i++) {
					parameterDescriptors[i] = isVariableTracked(parametersRegions[i], simulationState, trackedSet);
				}

				// The pair holds the slots that become tainted first and the tainted input slots
				// second.
				resultPropagations = _PROVIDER.getMethodDescriptors(
						methodCall,
						new MethodDescriptor(parameterDescriptors, returnedValueDescriptor, targetObjectDescriptor),
						d);


				Collection<Region> targetRegions = getRegions(methodCall, context, simulationState, insideMethod, resultPropagations.getFirst());
				Collection<Region> sourceRegions = getRegions(methodCall, context, simulationState, insideMethod, resultPropagations.getSecond());

				// Reachable transitions are walked from the target regions, with false as the
				// final flag where the earlier non-modeled walk passes true.
				Collection<Region> regionsToVisitReachableTransitions = targetRegions;
				trackedSet.visitReachableTransitions(regionsToVisitReachableTransitions,
						new ForwardPropagatingVisitor(propagation, ruleState, trackedSet), ruleState.getSimulationState(), false);

				// The guide only records whether a model was found; the visitor passed above
				// always uses NON_MODELED_PROPAGATION.
				Propagation.PropagationGuide guide = d != null ? Propagation.MODELED_PROPAGATION : Propagation.NON_MODELED_PROPAGATION;
				propagation.propagate(sourceRegions, targetRegions, ruleState, trackedSet, guide);
			}
			return true;
		}

		/**
		 * Adds a region that is non-null and not yet tracked, and for array, pointer or
		 * by-reference types also its reference target when one exists; tracked or null regions
		 * add nothing.
		 */
		private void addRegionsToContainer(ArrayList<Region> target, Region parameter, AbstractSimulationState simulationState, TrackedSet trackedSet) {
			if (parameter != null && !trackedSet.contains(parameter)) {
				target.add(parameter);
				IModelGeneralType type = USimulationState.getType(parameter);
				if (type != null && (UModelGeneralType.isArrayOrPointerOrByRef(type))) {
					Region deref = USimulationStateReading.getReferenceTarget(simulationState, parameter);
					if (deref != null) {
						target.add(deref);
					}
				}
			}
		}

		/**
		 * Maps a region to an LValueDescriptor from two facts: whether the region itself is
		 * tracked, and whether its pointee is tracked.
		 */
		private IMethodDescriptor.LValueDescriptor isVariableTracked(Region region, AbstractSimulationState simulationState, TrackedSet trackedSet) {
			if (region == null) {
				return IMethodDescriptor.LValueDescriptor.NOT_AFFECTED;
			}
			// The pointee is only tested when the region itself is untracked and its type is
			// array, pointer or by-reference, so a tracked region always yields
			// getDescriptor(true, false).
			Region dereferenced = USimulationStateReading.getReferenceTarget(simulationState, region);
			boolean contains = trackedSet.contains(region);
			boolean processDereference = !contains;
			boolean derefContains = false;
			if(processDereference && dereferenced != null){
				IModelGeneralType type = USimulationState.getType(region);
				if (type != null && (UModelGeneralType.isArrayOrPointerOrByRef(type))) {
					derefContains = trackedSet.contains(dereferenced);
				}
			}
			return IMethodDescriptor.LValueDescriptor.getDescriptor(contains, derefContains);
		}

		/**
		 * Turns a descriptor into concrete regions, with subregions and recursion, either inside
		 * the callee or at the call site.
		 */
		private Collection<Region> getRegions(IMethodCall methodCall, ISimulationContext context, PathSimulationState simulationState, boolean insideMethod, IMethodDescriptor descriptor) {
			Collection<Region> targetRegions;
			if (insideMethod) {
				targetRegions = AffectedValuesWithSubregionsTraverser.getAllRecursiveTraverser()
						.getAffectedRegionsInsideOfMethod(methodCall, descriptor, context);
			} else {
				targetRegions = AffectedValuesWithSubregionsTraverser.getAllRecursiveTraverser()
						.getAffectedRegions(methodCall, descriptor, context);
				// At the call site, when the call's result region is among the targets and
				// currently reads as a null value, its stored value is set to null.
				ILValue definedVariable = methodCall.getDefinedVariable();
				if (definedVariable != null) {
					Region definedRegion = USimulationStateReading.getRegion(simulationState, definedVariable);
					if (definedRegion != null && targetRegions.contains(definedRegion)) {
						if(USimulationStateReading.isNullValue(simulationState, definedRegion)){
							simulationState.setValue(definedRegion, null);
						}
					}
				}
			}
			return targetRegions;
		}
	}

	/**
	 * Replaces the guide whose shouldBeSkipped check the propagation fragment runs before each
	 * call.
	 */
	public void setPropagationGuide(MethodPropagationGuide propagationGuide) {
		this._propagationGuide = propagationGuide;
	}

	/**
	 * Runs the same modeled or non-modeled computation as the propagation fragment for a
	 * caller-supplied tainted-input descriptor, and returns (result, input).
	 */
	public Pair<IMethodDescriptor,IMethodDescriptor> getPropagationDescriptors(IMethodCall methodCall, IMethodDescriptor taintedParameters) {
		IModelMethod method = methodCall.getTargetMethod();
		PropagationDescriptor d = _propagationMatcher.getAssociatedObject(method);
		return _PROVIDER.getMethodDescriptors(methodCall, taintedParameters, d);
	}

	MethodPropagationGuide getPropagationGuide() {
		return _propagationGuide;
	}

	/**
	 * Stateless and shared by every instance of the class, so it is held in a static field.
	 */
	private static final PropagationDescriptorProvider _PROVIDER = new PropagationDescriptorProvider();

	private static class PropagationDescriptorProvider {

		public Pair<IMethodDescriptor,IMethodDescriptor> getMethodDescriptors(IMethodCall methodCall,
				IMethodDescriptor taintedParameters, PropagationDescriptor d) {
			IMethodDescriptor resultOfDataPropagation;
			// A modeled method propagates through the forward half of its descriptor; otherwise
			// the result is derived from the static types of the target object and of the
			// arguments.
			if (d != null) {
				resultOfDataPropagation = getPropagationResultForModeledMethod(methodCall, taintedParameters,
						getPropagationDescriptorToUse(d));
			} else {
				IModelMethod method = methodCall.getTargetMethod();
				ITyped targetObject = methodCall.getTargetObject();
				IModelGeneralType declaringType = targetObject != null ? targetObject.getType() : null;
				ISimpleExpression[] parametersTypes = methodCall.getParameters();
				IModelGeneralType[] generalTypes = new IModelGeneralType[parametersTypes.length];
				for (int i = 0; i < parametersTypes.length; i++) {
					// Arguments that are not ITyped keep a null type, which the non-modeled path
					// treats as NOT_AFFECTED.
					if (parametersTypes[i] instanceof ITyped) {
						generalTypes[i] = ((ITyped) parametersTypes[i]).getType();
					}
				}
				resultOfDataPropagation = getNonModeledMethodDescriptor(declaringType, generalTypes, taintedParameters, UFlags.isConstructor(method.getFlags()));
			}
			return getResultPair(taintedParameters, resultOfDataPropagation);
		}

		/**
		 *
		 * @param d modeled propagation descriptor
		 * @return descriptor used to compute further result. For PropagationDescriptorProvider forward direction is used.
		 */
		protected PropagationDescriptor.OneDirectionPropagationDescriptor getPropagationDescriptorToUse(PropagationDescriptor d) {
			return d.getForwardDescriptor();
		}

		protected Pair<IMethodDescriptor, IMethodDescriptor> getResultPair(IMethodDescriptor taintedParameters,
				IMethodDescriptor resultOfDataPropagation) {
			// The result goes first so that callers read the propagation targets from getFirst and
			// the tainted sources from getSecond.
			return new Pair<IMethodDescriptor, IMethodDescriptor>(resultOfDataPropagation, taintedParameters);
		}

		/**
		 * Checks the target object first and then the parameters, stopping at the first affected
		 * slot; the returned-value slot is not consulted.
		 */
		protected boolean isAnyParameterAffected(IMethodDescriptor descriptor, final int parametersCount) {
			boolean tainted = tainted = descriptor.getThisValueDescriptor().areAnyAffected();

			for (int i = 0; !tainted && i < parametersCount; i++) {
				tainted = descriptor.getParameterDescriptor(i).areAnyAffected();
			}
			return tainted;
		}

		/**
		 * Uses a conservative rule: each parameter of known mutable type may receive data, and the
		 * return value always does.
		 */
		protected IMethodDescriptor getPropagationResultForNonModeledMethod(IMethodDescriptor taintedParameters,
				IModelGeneralType declaringType, IModelGeneralType[] parametersTypes, boolean isConstructor){
			IMethodDescriptor.LValueDescriptor parametersDescriptors[] = new IMethodDescriptor.LValueDescriptor[parametersTypes.length];
			for (int i = 0; i < parametersTypes.length; i++) {
				if (parametersTypes[i] != null) {
					parametersDescriptors[i] = getPropagationDescriptor(parametersTypes[i]);
				} else {
					parametersDescriptors[i] = IMethodDescriptor.LValueDescriptor.NOT_AFFECTED;
				}
			}
			// The target object is affected for a constructor, or when its declaring type is known
			// and mutable; a static call with no target is not affected.
			IMethodDescriptor.LValueDescriptor thisDescriptor = MethodDescriptor.getLValueDescriptor(isConstructor || (declaringType != null && !UTypes.isImmutable(declaringType)));
			// Example: a non-constructor call on an immutable target, with one mutable-typed
			// argument and one untyped argument, yields parameters [AFFECTED, NOT_AFFECTED], an
			// AFFECTED return value and a NOT_AFFECTED target object.
			return new MethodDescriptor(parametersDescriptors, IMethodDescriptor.LValueDescriptor.AFFECTED, thisDescriptor);
		}

		private IMethodDescriptor getNonModeledMethodDescriptor(IModelGeneralType declaringType, IModelGeneralType[] parametersTypes,
				IMethodDescriptor taintedParameters, boolean isConstructor) {
			// Nothing propagates unless the target object or an argument is tainted; a tainted
			// return slot alone yields the empty descriptor.
			if (isAnyParameterAffected(taintedParameters, parametersTypes.length)) {
				return getPropagationResultForNonModeledMethod(taintedParameters, declaringType, parametersTypes, isConstructor);
			} else {
				return UMethodDescriptor.EMPTY_DESCRIPTOR;
			}
		}

		/**
		 * Merges the model's forward propagations for each tainted slot into one result
		 * descriptor.
		 */
		private static IMethodDescriptor getPropagationResultForModeledMethod(IMethodCall methodCall, IMethodDescriptor taintedParameters,
					PropagationDescriptor.OneDirectionPropagationDescriptor d) {
				IModelGeneralType[] parametersTypes = UControlFlowElement.getMethodParametersTypes(methodCall);

				// The target-object and return propagations are merged up front, and the result is
				// kept only if some input turns out to be tainted.
				IMethodDescriptor resultOfDataPropagation = merge(d.getPropagationForThis(
						taintedParameters.getThisValueDescriptor()),
						d.getPropagationForReturnValue(taintedParameters.getReturnedValueDescriptor()),
						parametersTypes.length);
				// the target object or the returned value is already tainted
				boolean tainted = taintedParameters.getThisValueDescriptor().areAnyAffected() || taintedParameters.getReturnedValueDescriptor().areAnyAffected();
				for (int i = 0, size = parametersTypes.length;i < size; i++) {
					IMethodDescriptor.LValueDescriptor parameterDescriptor = taintedParameters.getParameterDescriptor(i);
					// Every tainted parameter is propagated, and its result is merged into the
					// combined result.
					if (parameterDescriptor.areAnyAffected()) {
						//Propagate from a method parameter here
						resultOfDataPropagation = merge(resultOfDataPropagation, d.getPropagationForParameter(i, parameterDescriptor), parametersTypes.length);
						tainted = true;
					}
				}

				// When no slot is tainted the merged result is discarded and the empty descriptor
				// is returned.
				if(tainted == false) {
					return UMethodDescriptor.EMPTY_DESCRIPTOR;
				}
				return resultOfDataPropagation;
		}
	}

	/**
	 * Used by the non-modeled path: a mutable type may be written through, so it is AFFECTED; an
	 * immutable type is NOT_AFFECTED.
	 */
	private static IMethodDescriptor.LValueDescriptor getPropagationDescriptor(IModelGeneralType type) {
		if (!UTypes.isImmutable(type)) {
			return IMethodDescriptor.LValueDescriptor.AFFECTED;
		}
		return IMethodDescriptor.LValueDescriptor.NOT_AFFECTED;
	}

	/**
	 * Merges slot by slot with LValueDescriptor.merge; paramsCount sets the parameter array length
	 * and is used for both inputs.
	 */
	private static IMethodDescriptor merge(IMethodDescriptor d1, IMethodDescriptor d2, final int paramsCount) {
		IMethodDescriptor.LValueDescriptor[] params = new IMethodDescriptor.LValueDescriptor[paramsCount];
		for (int i = 0; i < paramsCount; i++) {
			params[i] = IMethodDescriptor.LValueDescriptor.merge(d1.getParameterDescriptor(i), d2.getParameterDescriptor(i));
		}
		return new MethodDescriptor(params, IMethodDescriptor.LValueDescriptor.merge(d1.getReturnedValueDescriptor(), d2.getReturnedValueDescriptor()),
				IMethodDescriptor.LValueDescriptor.merge(d1.getThisValueDescriptor(), d2.getThisValueDescriptor()));
	}

	/**
	 * Adapts TrackedSet transition walks so that each visited transition runs forward propagation
	 * with the non-modeled guide.
	 */
	static final class ForwardPropagatingVisitor implements TrackedSet.ITransitionVisitor {
		private final Propagation _propagation;
		private final SimulationBasedRuleEnforcer.RuleState _ruleState;
		private final TrackedSet _trackedSet;

		ForwardPropagatingVisitor(Propagation propagation, SimulationBasedRuleEnforcer.RuleState ruleState, TrackedSet trackedSet) {
			_propagation = propagation;
			_ruleState = ruleState;
			_trackedSet = trackedSet;
		}

		@Override
		public void visit(Region sourceRegion, Region targetRegion) {
			// The same Propagation, rule state and tracked set given at construction are used for
			// every visited transition.
			_propagation.propagateForward(sourceRegion, targetRegion, _ruleState, _trackedSet, Propagation.NON_MODELED_PROPAGATION);
		}
	}

}
