/*
 * Detects, during symbolic path simulation, when an iterator tied to a container known to be empty
 * reaches a method modeled as dangerous. The constructor turns the model's aspects into call
 * matchers. postSimulation handles each method exit and single definition. Modeled empty-container
 * calls open a tracked pack flagged as empty and holding the current path index, and
 * iterator-getter calls attach iterator regions to the container's pack. Dangerous calls on an
 * empty-flagged iterator add a violation. Unmodeled calls without a CFG clear the empty flag, or
 * copy it through copy constructors. The stored index later picks the point shown by
 * getPresentationProvider.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules.iterators;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.CorrectValuesConstraintResolver;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState.TrackedSetPack;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.List;

@SuppressWarnings("restriction")
public class CppDoNotPassEmptyContainerRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
	/**
	 * Matches calls the model marks as producing an empty container; handleMethodExit checks it
	 * first.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _emptyContainerMatcher;
	/**
	 * Matches the call that yields an iterator from a container; used with the return matcher
	 * below to pair a container region with an iterator region.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _iteratorGetterMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _iteratorReturnMatcher;
	/**
	 * Matches calls whose affected arguments must not be iterators of an empty container.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _dangerousMethodMatcher;
	/**
	 * Built from the correct-value model; it decides whether empty-container and dangerous matches
	 * still count, given the constraints on the call's values.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _correctValueMatcher;
	/**
	 * A pack holds container regions under this key and iterator regions under the next. Its flags
	 * are _IS_EMPTY plus a decimal path index.
	 */
	private static final String _CONTAINER_TRACKED_SET = "containerTrackedSet";
	private static final String _ITERATOR_TRACKED_SET = "iteratorTrackedSet";
	private static final String _IS_EMPTY = "isEmpty";
	
	public CppDoNotPassEmptyContainerRuleEnforcer(ParameterizableMap parameters,
			IRuleDescriptor descriptor, InputStream model) {
		super(parameters, descriptor);
		// Maps each of the four model aspects to its tag name so the builder can create one
		// modeler per aspect.
		IModelInterpreter[] aModelInterpreters = new IModelInterpreter[] {
				   new SimpleModelAspectInterpreter(ModelAspectId.EMPTY_CONTAINER, "emptyContainer"),
				   new SimpleModelAspectInterpreter(ModelAspectId.GET_ITERATOR, "getIterator"),
				   new SimpleModelAspectInterpreter(ModelAspectId.RET_ITERATOR, "retIterator"),
				   new SimpleModelAspectInterpreter(ModelAspectId.DANGEROUS, "dangerous"),
				   
		};
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{model}, aModelInterpreters);
		_emptyContainerMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.EMPTY_CONTAINER));
		_iteratorGetterMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.GET_ITERATOR));
		_iteratorReturnMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.RET_ITERATOR));
		_dangerousMethodMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.DANGEROUS));
		// The correct-value modeler comes from a separate builder made by
		// CorrectValuesConstraintResolver over the same model input.
		IModelersBuilder<ModelMethodDescriptor> modelBuilder = (new CorrectValuesConstraintResolver()).getModelersBuilder(new InputStream[]{model});
		_correctValueMatcher = new MethodCallMatcher(modelBuilder.getModeler(ModelAspectId.CORRECT_VALUE_MODEL));
	}

	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		return new CppDoNotPassEmptyContainerVD(state);
	}
	
	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		// Assumes the violation was created by this enforcer; any other Violation type fails the
		// cast.
		CppDoNotPassEmptyContainerViolation theViolation = (CppDoNotPassEmptyContainerViolation)violation;
		FlowPath path = theViolation.getPath().getFlowPath();
		// The offset from the end is the path size minus one minus the stored index. For example,
		// a 10-element path with stored index 3 gives offset 6.
		return new PredefinedPresentationProvider(theViolation,
			theViolation.getImportantPoints(), path.getPathElementFromEnd(path.getSize() - 1 - theViolation._noOfOmittedElements), theViolation.getComments(), null, false, false);
	}
	
	private class CppDoNotPassEmptyContainerVD extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		protected CppDoNotPassEmptyContainerVD(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}
		
		/**
		 * Removes only the empty flag; the path index flag stays, and later dangerous calls on the
		 * container's iterators are not reported.
		 */
		private void clearExpression(ISimpleExpression expression) {
			if (!(expression instanceof ILValue)) {
				return;
			}
			Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)expression);
			if (region != null) {
				TrackedSetPack trackedSetPack = getState().getTrackedSetPack(_CONTAINER_TRACKED_SET, region);
				if (trackedSetPack != null) {
					trackedSetPack.removeFlag(_IS_EMPTY);
				} 
			}
		}
		
		/**
		 * The first parameter is taken as the source container, so the call must have at least one
		 * parameter. The target gets a new pack of its own. Flags, including the path index, are
		 * copied only when the source is still flagged empty, so a copy of a non-empty source is
		 * tracked but never reported.
		 */
		private void handleCopyConstructor(IMethodCall call) {
			SimulationBasedRuleEnforcer.RuleState state = getState();
			PathSimulationState simState = getPath().getSimulationState();
			ISimpleExpression param = call.getParameters()[0];
			ITyped target = call.getTargetObject();
			if (param instanceof ILValue && target instanceof ILValue) {
				Region paramRegion = USimulationStateReading.getRegion(simState, (ILValue)param);
				Region targetRegion = USimulationStateReading.getRegion(simState, (ILValue)target);
				if (paramRegion != null && targetRegion != null) {
					TrackedSetPack trackedSetPack = state.getTrackedSetPack(_CONTAINER_TRACKED_SET, paramRegion);
					if (trackedSetPack != null) {
						TrackedSetPack newTrackedSetPack = state.addNewTrackedSetPack(_CONTAINER_TRACKED_SET, _ITERATOR_TRACKED_SET);
						newTrackedSetPack.addRegion(_CONTAINER_TRACKED_SET, targetRegion);
						if (trackedSetPack.containsFlag(_IS_EMPTY)) {
							for (String flag : trackedSetPack.getFlags()) {
								newTrackedSetPack.addFlag(flag);
							}
						}
					}
				}
			}
			
		}
		
		/**
		 * For each affected expression, looks up the iterator pack holding its region and reports
		 * only when that pack still carries the empty flag.
		 */
		private void handleDangerousExpressions(List<ISimpleExpression> dangerousExpressions, MethodExit methodExit) {
			for (ISimpleExpression dangerousExpression : dangerousExpressions) {
				Region region = UAffectedElement.getRegion(dangerousExpression, getState());
				TrackedSetPack trackedSetPack = getState().getTrackedSetPack(_ITERATOR_TRACKED_SET, region);
				if (trackedSetPack != null && trackedSetPack.containsFlag(_IS_EMPTY)) {
					String sExpression = UExpressionDumper.getPresentationForExpression(getPath(), dangerousExpression);
					String sMessage = UFormat.format(CppDoNotPassEmptyContainerRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], new Object[]{sExpression, methodExit.getTargetMethod().getName()});
					// The current path is cloned so the reported path stays fixed while simulation
					// continues on the original.
					FinishedFlowPath path = new FinishedFlowPath(getPath().clone());
					int causeElementNo = 0;
					// The cause index is the first flag other than _IS_EMPTY, parsed as an
					// integer. Flags {isEmpty, "12"} give 12, and it stays 0 when no such flag
					// exists.
					for (String flag : trackedSetPack.getFlags()) {
						if (!_IS_EMPTY.equals(flag)) {
							causeElementNo = Integer.parseInt(flag);
							break;
						}
					}
					Violation violation = new CppDoNotPassEmptyContainerViolation(path, path.getFlowPath().getViolationBeginningPointer(),
							CppDoNotPassEmptyContainerRuleEnforcer.this, sMessage, 'P', causeElementNo);
					addViolation(violation);
				}
			}
		}
		
		/**
		 * Reuses the pack found by the region, or failing that by the region's reference target,
		 * and creates one only when neither is tracked. Both regions are then added.
		 */
		private void newContainerFound(Region region) {
			Region referenceRegion = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region);
			TrackedSetPack trackedSetPack = getState().getTrackedSetPack(_CONTAINER_TRACKED_SET, region);
			if (trackedSetPack == null && referenceRegion != null) {
				trackedSetPack = getState().getTrackedSetPack(_CONTAINER_TRACKED_SET, referenceRegion);
			}
			if (trackedSetPack == null) {
				trackedSetPack = getState().addNewTrackedSetPack(_CONTAINER_TRACKED_SET, _ITERATOR_TRACKED_SET);
			}
			trackedSetPack.addRegion(_CONTAINER_TRACKED_SET, region);
			if (referenceRegion != null) {
				trackedSetPack.addRegion(_CONTAINER_TRACKED_SET, referenceRegion);
			}
			// Clearing first resets a reused pack, so a container emptied again is tracked from
			// this point with a single index. At path size 8 the flags become isEmpty and "7".
			trackedSetPack.getFlags().clear();
			trackedSetPack.addFlag(_IS_EMPTY);
			trackedSetPack.addFlag(Integer.toString(getPath().getSize() - 1));
		}
		
		/**
		 * If the container is not tracked yet, a pack is created without the empty flag, so the
		 * iterator is linked but not reportable until the container is marked empty.
		 */
		private void connectionBetweenContainerAndIteratorFound(Region containerRegion, Region iteratorRegion) {
			TrackedSetPack trackedSetPack = getState().getTrackedSetPack(_CONTAINER_TRACKED_SET, containerRegion);
			if (trackedSetPack == null) {
				trackedSetPack = getState().addNewTrackedSetPack(_CONTAINER_TRACKED_SET, _ITERATOR_TRACKED_SET);
				trackedSetPack.addRegion(_CONTAINER_TRACKED_SET, containerRegion);
			}
			trackedSetPack.addRegion(_ITERATOR_TRACKED_SET, iteratorRegion);
		}
		
		/**
		 * Checks run in a fixed order and each match returns early. First, an empty-container
		 * match on exactly one region where no correct-value constraint can be broken. Second, a
		 * getter and return match with one region each. Third, dangerous expressions where no
		 * constraint is broken. Calls whose target has a CFG available leave the state untouched.
		 */
		private void handleMethodExit(MethodExit methodExit) {
			SimulationBasedRuleEnforcer.RuleState state = getState();
			PathSimulationState simState = getPath().getSimulationState();
			IMethodCall call = methodExit.getMethodCall();
			
			List<Region> emptyContainersRegions = 
					UAffectedElement.getAffectedElementsRegions(_emptyContainerMatcher.getAssociatedObject(call, methodExit.getTargetMethod(), simState), call, state);
			if (emptyContainersRegions.size() == 1 && !ULValueConstraint.canAnyConstraintBeBroken(_correctValueMatcher, state, methodExit)) {
				newContainerFound(emptyContainersRegions.get(0));
				return;
			}
			
			List<Region> iteratorGetterRegions = 
					UAffectedElement.getAffectedElementsRegions(_iteratorGetterMatcher.getAssociatedObject(call, methodExit.getTargetMethod(), simState), call, state);
			List<Region> iteratorReturnRegions = 
					UAffectedElement.getAffectedElementsRegions(_iteratorReturnMatcher.getAssociatedObject(call, methodExit.getTargetMethod(), simState), call, state); 
			if (iteratorGetterRegions.size() == 1 && iteratorReturnRegions.size() == 1) {
				connectionBetweenContainerAndIteratorFound(iteratorGetterRegions.get(0), iteratorReturnRegions.get(0));
				return;
			}
			
			List<ISimpleExpression> dangerousExpressions =
					UAffectedElement.getAffectedElements(_dangerousMethodMatcher.getAssociatedObject(call, methodExit.getTargetMethod(), simState), call, state);
			if (dangerousExpressions.size() > 0 && !ULValueConstraint.isAnyConstraintBroken(_correctValueMatcher, state, methodExit)) {
				handleDangerousExpressions(dangerousExpressions, methodExit);
				return;
			}
			
			if (Configuration.isCfgAvailable(methodExit.getTargetMethod())) {
				return;
			}
			
			// For an unmodeled target, a copy constructor propagates tracking. Any other
			// non-destructor clears the empty flag on the target object and on every parameter, so
			// a container passed to or called through such a function stops counting as empty.
			// Destructors change nothing.
			if ((methodExit.getTargetMethod().getFlags() & UFlags.L_FLAG_COPY_CONSTRUCTOR) != 0L) {
				handleCopyConstructor(call);
			} else if ((methodExit.getTargetMethod().getFlags() & UFlags.L_FLAG_DESTRUCTOR) == 0L) {
				clearExpression(call.getTargetObject());
				for (ISimpleExpression parameter : call.getParameters()) {
					clearExpression(parameter);
				}
			}
		}
		
		/**
		 * Handles definitions of the form v = &x. When x's region belongs to a tracked container,
		 * v's region is added to the same pack, so lookups through v find the container state.
		 */
		private void handleDefinition(ISingleDefinition definition) {
			PathSimulationState simState = getPath().getSimulationState();
			IExpression defExpression = definition.getDefiningExpression();
			if (defExpression instanceof UnaryOperatorExpression && 
					((UnaryOperatorExpression)defExpression).getOperator() == UnaryOperator.ADDRESS &&
					defExpression.getValues()[0] instanceof ILValue) {
				Region region = USimulationStateReading.getRegion(simState, (ILValue)defExpression.getValues()[0]);
				if (region == null) {
					return;
				}
				TrackedSetPack trackedSetPack = getState().getTrackedSetPack(_CONTAINER_TRACKED_SET, region);
				if (trackedSetPack != null) {
					trackedSetPack.addRegion(_CONTAINER_TRACKED_SET, USimulationStateReading.getRegion(simState, definition.getDefinedVariable()));
				}
			}
		}
		
		@Override
		public void postSimulation(IPathElement element) {
			// The base detector runs first, so the simulation state this rule reads already
			// reflects the element.
			super.postSimulation(element);
			if (element instanceof MethodExit) {
				handleMethodExit((MethodExit)element);
			} else if (element instanceof ISingleDefinition) {
				handleDefinition((ISingleDefinition)element);
			}
		}
		
	}
	
	/**
	 * Carries the path index recorded when the container was marked empty; getPresentationProvider
	 * uses it to choose the element to present.
	 */
	private static class CppDoNotPassEmptyContainerViolation extends Violation {

		private final int _noOfOmittedElements;

		public CppDoNotPassEmptyContainerViolation(
				FinishedFlowPath path, IFlowPathElementPointer beginningPointer,
				IRuleEnforcer ruleEnforcer, String sErrorMessagePattern,
				char cViolationHeaderLocationDescriptorType, int noOfOmittedElements) {
			super(path, beginningPointer, ruleEnforcer, sErrorMessagePattern,
					cViolationHeaderLocationDescriptorType);
			_noOfOmittedElements = noOfOmittedElements;
		}

	}

}
