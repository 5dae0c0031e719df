/*
 * Looks for calls whose model marks a destination buffer (buffer_dest) that writes into memory no
 * later code on the path reads. While paths are simulated, the detector tracks the regions of
 * declared named non-pointer variables and of results of calls matched by the allocation model.
 * When a buffer_dest call is entered, the destination region must connect to a tracked region. It
 * is then reported only if none of its related lvalues is a global, parameter or this, and none
 * appears in any CFG element reachable after the call.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.id.comparator.IdentifiableComparator;
import com.ellelia.flowanalysis.common.cfg.utils.UCfg;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CppMemOptRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
	/**
	 * Matches calls listed under the buffer_dest aspect; the affected value of each match is the
	 * destination checked in analyzeAffectedElement.
	 */
	private final MethodCallMatcher<ModelMethodDescriptor> _methodMatcher;
	/**
	 * Matches calls listed under the allocation aspect; their affected regions become tracked once
	 * the call has returned.
	 */
	private final MethodCallMatcher<ModelMethodDescriptor> _allocMatcher;

	public CppMemOptRuleEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);

		// Each interpreter ties a model aspect id to the key that marks the single affected value
		// for that aspect in the model stream.
		IModelInterpreter[] modelInterpreters = new IModelInterpreter[] {
			new SingleAffectedValueInterpreter(ModelAspectId.BUFFER_DEST, "buffer_dest"), //$NON-NLS-1$
			new SingleAffectedValueInterpreter(ModelAspectId.ALLOCATION_MODEL, "allocation") //$NON-NLS-1$
		};

		IModelersBuilder<ModelMethodDescriptor> modelersBuilder = UModels
				.buildModel(new InputStream[] { model }, modelInterpreters);

		_methodMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
				modelersBuilder.getModeler(ModelAspectId.BUFFER_DEST));
		_allocMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
				modelersBuilder.getModeler(ModelAspectId.ALLOCATION_MODEL));
	}

	@Override
	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		return new CppMemOptViolationDetector(state);
	}

	private class CppMemOptViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
		public CppMemOptViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public void postSimulation(IPathElement element) {
			super.postSimulation(element);

			// At MethodExit the allocation call has been simulated, so the region it affects
			// exists in the state and can be added to the tracked set.
			if (element instanceof MethodExit) {
				MethodExit exit = (MethodExit) element;
				UAffectedElement.invokeActionOnAffectedElement(_allocMatcher, exit.getMethodCall(), getState(),
						new AbstractAffectedElementListener() {
							@Override
							public void performAction(ILValue value, Region regionToExecuteNotificationOn) {
								addTracked(regionToExecuteNotificationOn);
							}
						});
			}

			IControlFlowElement cfeElement = element.getCfgElement();
			// Declarations of named variables also create tracked storage. Temporaries and
			// pointers are skipped, so a pointer's own slot is never tracked; memory it points to
			// is tracked only through the allocation branch.
			if (cfeElement instanceof ISingleDefinition) {
				if (UCfeFlags.testFlag(cfeElement, UCfeFlags.DECLARATION)) {
					ILValue value = ((ISingleDefinition) cfeElement).getDefinedVariable();

					if (value != null && !(value instanceof TemporaryVariable)
							&& !value.getType().isPointer()) {
						Region r = USimulationStateReading.getRegion(getState().getSimulationState(), value);

						// getRegion may find no region for the variable in the current state, in
						// which case nothing is tracked.
						if (r != null)
							addTracked(r);
					}
				}
			}
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			if (element instanceof MethodEntering) {
				final MethodEntering entering = (MethodEntering) element;

				// Runs before super.preSimulation, so the destination is judged against the state
				// as it was before the call is simulated.
				UAffectedElement.invokeActionOnAffectedElement(_methodMatcher, entering.getMethodCall(), getState(),
						new AbstractAffectedElementListener() {
							@Override
							public void performAction(ILValue value, Region regionToExecuteNotificationOn) {
								analyzeAffectedElement(entering, value, regionToExecuteNotificationOn);
							}
						});
			}

			return super.preSimulation(element);
		}

		/**
		 * The checks run from cheapest to most costly: connection to tracked memory, then external
		 * visibility, then a scan of every reachable element for uses. Any failing check returns
		 * without reporting.
		 */
		private void analyzeAffectedElement(MethodEntering element, ILValue value, Region region) {
			PathSimulationState simState = getState().getSimulationState();

			// With an empty tracked set this always returns, so no call is reported.
			if (!isRegionConnectedToTrackedOnes(region, simState))
				return;

			Set<ILValue> relatedValues = getRelatedValues(simState, value, region);

			// The call's own result variable joins the related set, so a later use of a returned
			// destination pointer counts as a use of the buffer.
			ILValue definedVariable = element.getMethodCall().getDefinedVariable();
			if (definedVariable != null) {
				relatedValues.add(definedVariable);
			}

			if (relatedValues.stream().anyMatch(v -> isExternallyVisible(v))) {
				return; // do not report because it is externally visible
			}

			// The call itself is excluded from the reachable set, so its own write to the
			// destination is never counted as a use.
			Set<IControlFlowElement> reachableElements = getReachableElements(element.getCfgElement());

			// One visitor is shared by all expressions and its flag is never reset, so the first
			// match ends the whole scan.
			UsedVisitor visitor = new UsedVisitor(relatedValues);
			for (IControlFlowElement reachableElement : reachableElements) {
				for (ISimpleExpression expr : reachableElement.getAccessedValues()) {
					expr.visitAllLValues(visitor);
					// Visiting parent lvalues as well lets a match on an enclosing lvalue count as
					// a use.
					expr.visitParentLValues(visitor);

					if (visitor.isUsed())
						return; // do not report because some other way it is used
				}
			}

			// Pattern 0 receives the called method's name as argument 0 and the printed
			// destination expression as argument 1.
			String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
					new Object[] {
							element.getTargetMethod().getName(),
							UExpressionDumper.getPresentationForExpression(getPath(), value) });

			// The violation is recorded and simulation of the path goes on, so later calls on the
			// same path are still checked.
			violateAndContinueFlow(sMessage);
		}

		private boolean isRegionConnectedToTrackedOnes(Region region, PathSimulationState simState) {
			for (Region allocatedRegion : getState().getDefaultTrackedSet()) {
				// One connection to any tracked region is enough; the loop stops at the first one
				// found.
				if (USimulationStateReading.isAnyConectionBetweenRegions(allocatedRegion, region, simState)) {
					return true;
				}
			}

			return false;
		}

		private boolean isExternallyVisible(ILValue v) {
			return v instanceof GlobalVariable || v instanceof Parameter || v instanceof ThisReference;
		}
	}

	/**
	 * Gathers every lvalue that may name the destination: references to its region and to regions
	 * that refer to it, references to its reference target, and, for a pointer, references reached
	 * from the pointer's current value.
	 */
	private Set<ILValue> getRelatedValues(PathSimulationState simState, ILValue value, Region region) {
		// Holds both Values and Regions that were already expanded; sharing it across the calls
		// below stops repeated work and endless recursion on cyclic references.
		Set<Object> processedObjects = new HashSet<>();
		Set<ILValue> relatedValues = new HashSet<>();
		relatedValues.add(value);

		collectRelatedValues(processedObjects, relatedValues, simState, region);

		Region referenceRegion = USimulationStateReading.getReferenceTarget(simState, region);
		if (referenceRegion != null) {
			collectRelatedValues(processedObjects, relatedValues, simState, referenceRegion);
		}

		// For a pointer the stored value is followed too, so other pointers holding the same
		// address are counted as related.
		if (value.getType().isPointer()) {
			collectRelatedValues(processedObjects, relatedValues, simState,
					USimulationStateReading.getValue(simState, value));
		}

		return relatedValues;
	}

	/**
	 * A null value adds nothing. Otherwise the regions that refer to the value are expanded, and
	 * for an unknown value its plus or minus facts are followed.
	 */
	private void collectRelatedValues(Set<Object> processedObjects, Set<ILValue> relatedValues,
			PathSimulationState simState, Value value) {
		if (value == null)
			return;

		// Set.add returns false for an object seen before, which ends the recursion at that point.
		if (!processedObjects.add(value))
			return;

		for (Region r : simState.getReferringRegions(value)) {
			collectRelatedValues(processedObjects, relatedValues, simState, r);
		}

		if (value instanceof UnknownValue) {
			for (IFact fact : simState.getFacts((UnknownValue) value)) {
				if (fact instanceof BinaryExpressionFact) {
					BinaryExpressionFact binaryExpressionFact = (BinaryExpressionFact) fact;
					// A fact that equates the value with a sum or difference leads to its
					// left-hand side and first operand, so an offset pointer still reaches the
					// lvalues of the value it was built from.
					if (UOperator.isAnyOf(binaryExpressionFact.getOperator(), UOperator.PLUS_MINUS)) {
						collectRelatedValues(processedObjects, relatedValues, simState,
								binaryExpressionFact.getLeftHandSide());
						collectRelatedValues(processedObjects, relatedValues, simState,
								binaryExpressionFact.getExpression().getFirstOperand());
					}
				}
			}
		}
	}

	private void collectRelatedValues(Set<Object> processedObjects, Set<ILValue> relatedValues,
			PathSimulationState simState, Region region) {
		// Regions share the same processed set as values, so one region is expanded at most once
		// per getRelatedValues call.
		if (!processedObjects.add(region))
			return;

		collectRelatedValuesImpl(relatedValues, simState, region);

		// Referring regions are read for their references only, one level deep; they are not
		// marked processed and not expanded further here.
		for (Region r : USimulationStateReading.getReferringRegions(simState, region)) {
			collectRelatedValuesImpl(relatedValues, simState, r);
		}
	}

	private void collectRelatedValuesImpl(Set<ILValue> relatedValues, PathSimulationState simState, Region region) {
		References references = USimulationState.getReferences(simState, region,
				IdentifiableComparator.INSTANCE);
		Collection<References.Reference> refs = references.visibleReferences();
		// Invisible references are appended to the collection of visible ones, so both kinds count
		// when a related lvalue is searched for.
		refs.addAll(references.invisibleReferences());
		for (References.Reference reference : refs) {
			ISimpleLValue val = reference.getLocalizedReference().getSimpleLValue();
			// References without a simple lvalue are skipped.
			if (val != null)
				relatedValues.add(val);
		}
	}

	/**
	 * Holds every CFG element found by a breadth-first search from the given element, minus the
	 * element itself.
	 */
	private Set<IControlFlowElement> getReachableElements(IControlFlowElement element) {
		Set<IControlFlowElement> result = new HashSet<IControlFlowElement>();
		UCfg.buildBreadthFirstSearchTree(element, result);
		result.remove(element);

		return result;
	}

	/**
	 * Records whether any visited lvalue is in the related set; the flag only ever turns from
	 * false to true.
	 */
	private static class UsedVisitor implements ILValueVisitor {
		private final Set<ILValue> _relatedValues;
		private boolean _bUsed = false;

		public UsedVisitor(Set<ILValue> relatedValues) {
			_relatedValues = relatedValues;
		}

		public boolean isUsed() {
			return _bUsed;
		}

		@Override
		public void visit(ILValue v) {
			if (_relatedValues.contains(v)) {
				_bUsed = true;
			}
		}
	}
}
