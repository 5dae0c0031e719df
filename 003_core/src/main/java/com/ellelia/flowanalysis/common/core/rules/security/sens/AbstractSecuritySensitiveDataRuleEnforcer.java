package com.ellelia.flowanalysis.common.core.rules.security.sens;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.UCastExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.checker.rule.AbstractSecuritySensitiveDataRule;
import com.ellelia.flowanalysis.common.core.matcher.ILValueMatcher;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base class for all security sensitive rules.
 */
public abstract class AbstractSecuritySensitiveDataRuleEnforcer extends
		TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	private final AbstractMethodMatcher<IMethodDescriptor> _validatingMethodMatcher;
	private final AbstractMethodMatcher<IMethodDescriptor> _dangerousMethodMatcher;
	private final ILValueMatcher _sensitiveLValueMatcher;
	private final ITypeMatcher<IModelType> _stringTypeMatcher;

	protected AbstractSecuritySensitiveDataRuleEnforcer(
			AbstractSecuritySensitiveDataRule.AbstractSecuritySensParams params, IRuleDescriptor descriptor) {
		super(params.getParameterizableMap(), descriptor);

		_validatingMethodMatcher = params.createValidatingMethodMatcher();
		_dangerousMethodMatcher = params.createDangerousMethodMatcher();
		_sensitiveLValueMatcher = params.createSensitiveVarNameMatcher();
		_stringTypeMatcher = params.createStringTypeMatcher();
	}

	/**
	 * Violation detector that follows sensitive values through tracked sets along each simulated
	 * path. A tracked set holds the regions of one sensitive value, plus its display name and the
	 * number of path elements to omit when reporting. A set with the validating key holds regions
	 * that were sanitized.
	 */
	public abstract class AbstractSecuritySensitiveDataVD extends
			TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		/**
		 * Counts nested calls to methods matched by the dangerous method matcher. It goes up on
		 * MethodEntering and down on the matching MethodExit. While it is above zero, a report is
		 * made only if canReportInsideOtherMethod allows it.
		 */
		private int _methodCallStackDepth;
		/**
		 * Set in preSimulation and read in postSimulation and regionCopy for the same element. It
		 * is null when the element defines no variable.
		 */
		private ILValue _currentDefinedVariable;
		private static final String PATH_SIZE = "pathSize";
		private static final String VARIABLE_NAME = "variableName";
		private static final String VALIDATING_TRACKEDSET = "validatingTS";

		protected AbstractSecuritySensitiveDataVD(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}

		/**
		 * Should be overridden to check safety of given region.
		 * 
		 * @param region
		 * @return
		 */
		protected abstract boolean isSafeRegion(Region region);

		/**
		 * @return true if violations may be reported while inside a dangerous
		 *         method call<br>
		 *         false otherwise
		 */
		protected boolean canReportInsideOtherMethod() {
			return false;
		}

		/**
		 * Checks if current method call stack depth is correct based on
		 * {@link #canReportInsideOtherMethod} .
		 * 
		 * @return true if current value can be reported.
		 */
		private boolean isViolationMethodDepthIsCorrect() {
			// Depth zero means we are not inside any dangerous call, so reporting is always
			// allowed.
			if (_methodCallStackDepth > 0) {
				return canReportInsideOtherMethod();
			} else {
				return true;
			}
		}

		private boolean shouldReport(Region region) {
			// All three checks must pass. A region found in any validating tracked set, or whose
			// reference target is in one, is never reported.
			return isViolationMethodDepthIsCorrect() && !isSafeRegion(region)
					&& !isValidated(region);
		}

		/**
		 * Removes region from trackedSet if region has reference the target
		 * region is removed as well.
		 * 
		 * @param region
		 */
		private void removeRegionFromTrackedSets(Region region) {
			// The reference target is resolved once, before the loop, because the same target is
			// removed from every set.
			Region refRegion = USimulationStateReading.getReferenceTarget(
					getPath().getSimulationState(), region);
			for (TrackedSet trackedSet : getState().getTrackedSetsArrayList()) {
				trackedSet.remove(region);
				// Also remove reference target
				if (refRegion != null) {
					trackedSet.remove(refRegion);
				}
			}
		}

		/**
		 * Returns whether given value is suspicious. Suspiciousness means it
		 * could be dangerous in some contexts. E.g. it has suspicious type or
		 * it's name corresponds to some suspicious patterns.
		 * 
		 * @param value
		 *            any value which
		 * @return true iff value is suspicious
		 */
		protected boolean isSuspiciousValue(ILValue value) {
			if (value != null) {
				return _sensitiveLValueMatcher.match(value);
			} else {
				return false;
			}
		}

		/**
		 * Called when copying regions takes place. At this moment we want to
		 * check if source region is tracked. If so the destination region
		 * should be tracked as well.
		 * 
		 * Additionally name of variable should be propagated to new TrackedSet.
		 */
		@Override
		public void regionCopy(Region source, Region target) {
			// Only the first set holding the source is copied. Its name and path size are carried
			// over, so a copy keeps the origin's omitted-element count.
			TrackedSet sourceTrackedSet = getState()
					.getFirstContainsTrackedSet(source);
			if (sourceTrackedSet != null) {
				// The target goes into a fresh set instead of the source set, so the copy can get
				// its own variable name below without renaming the source.
				TrackedSet targetTrackedSet = getState()
						.getFirstEmptyTrackedSet();

				targetTrackedSet.add(target);
				for (Map.Entry<Object, Object> entry : sourceTrackedSet
						.getValuesMap().entrySet()) {
					targetTrackedSet.addValue(entry.getKey(), entry.getValue());
				}
				// Without a current definition, the copy keeps the source's variable name taken
				// from the copied values map.
				if (_currentDefinedVariable != null) {
					String sName = UExpressionDumper
							.getPresentationForExpression(getPath(),
									_currentDefinedVariable);
					targetTrackedSet.addValue(VARIABLE_NAME, sName);
				}
			} else {
				super.regionCopy(source, target);
			}
		}

		/**
		 * Searches for suspicious values according to passed in path element
		 * (and it's sub elements) and current defined variable region. A
		 * suspecious variable can be:
		 * <ul>
		 * <li>The value that is suspicious</li>
		 * <li>The value that is being tracked</li>
		 * </ul>
		 * 
		 * @param element
		 * @param currentDefinedVariableRegion
		 */
		protected void findSuspiciousValues(IPathElement element,
				Region currentDefinedVariableRegion) {
			// Elements that define nothing have no region to track, so there is nothing to do.
			if (currentDefinedVariableRegion == null) {
				return;
			}
			// A safe region is recorded as validated, even when it is not yet tracked, and is
			// never tracked as sensitive.
			if (isSafeRegion(currentDefinedVariableRegion)) {
				removeRegionFromTrackedSets(currentDefinedVariableRegion);
				validateRegion(currentDefinedVariableRegion);
				return;
			}
			ILValue expressionValue = getExpression(element);
			if (expressionValue != null) {
				Region expressionRegion = USimulationStateReading.getRegion(
						getPath().getSimulationState(), expressionValue);
				// Validation is checked first, so assigning from a validated value stays validated
				// rather than becoming tracked.
				TrackedSet validatedTrackedSet = getValidatedTrackedset(expressionRegion);
				if (validatedTrackedSet != null) {
					validatedTrackedSet.add(currentDefinedVariableRegion);
					return;
				}

				TrackedSet trackedSet = findAffectedTrackedSet(expressionRegion);
				if (trackedSet != null) {
					// The path size is inherited from the source set, so the report points at the
					// original definition of the sensitive value. The cast assumes every
					// non-validating set that is found was created by track and holds PATH_SIZE.
					int pathSize = (Integer) trackedSet.getValue(PATH_SIZE);
					// Old set membership is dropped first, so the region ends up only in the new
					// set with the new name. The track call that follows only creates a set when
					// no set still contains the region.
					removeRegionFromTrackedSets(currentDefinedVariableRegion);
					track(_currentDefinedVariable,
							currentDefinedVariableRegion, pathSize);
				} else if (isSuspiciousValue(expressionValue)) {
					removeRegionFromTrackedSets(currentDefinedVariableRegion);
					track(_currentDefinedVariable,
							currentDefinedVariableRegion);
				}
			} else if (isSuspiciousValue(_currentDefinedVariable)) {
				track(_currentDefinedVariable, currentDefinedVariableRegion);
			}
		}

		/**
		 * Returns defined variable under passed element.
		 * 
		 * @param element
		 * @return defined variable for element or null if there is no definition
		 */
		private ILValue getDefinedVariable(IPathElement element) {
			// Method calls define their result variable through the wrapped IMethodCall, not
			// through ISingleDefinition.
			if (element instanceof ISingleDefinition) {
				return ((ISingleDefinition) element).getDefinedVariable();
			} else if (element instanceof MethodCallPathElement) {
				MethodCallPathElement methodCallPathElement = (MethodCallPathElement) element;
				return methodCallPathElement.getMethodCall()
						.getDefinedVariable();
			}
			return null;
		}

		/**
		 * Returns expression if it's a ILValue under passed element.
		 * 
		 * @param element
		 * @return expression for element or null if there is no defined
		 *         expression
		 */
		private ILValue getExpression(IPathElement element) {
			if (element instanceof ISingleDefinition) {
				IExpression expression = ((ISingleDefinition) element)
						.getDefiningExpression();
				// Only lvalue right-hand sides are considered. For example, for "a = b + c" this
				// returns null.
				return expression instanceof ILValue ? (ILValue) expression
						: null;
			}
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean preSimulation(IPathElement element) {
			// Stored for postSimulation, which runs after the simulation step, when the region may
			// have been reassigned.
			_currentDefinedVariable = getDefinedVariable(element);
			Region currentDefinedVariableRegion = USimulationStateReading
					.getRegion(getPath().getSimulationState(),
							_currentDefinedVariable);

			// Return statements are handled before simulation, presumably because the returned
			// value's region must be read while it still exists.
			if (element instanceof IReturnStatement) {
				findSuspiciousValues(element, currentDefinedVariableRegion);
			}
			// This renames sets holding the region to the current variable, so later reports use
			// the most recent name.
			updateTrackedVariableName(currentDefinedVariableRegion);

			return super.preSimulation(element);
		}

		/**
		 * Updates tracked variable name
		 */
		private void updateTrackedVariableName(Region currentDefinedVariableRegion) {
			if (currentDefinedVariableRegion == null) {
				return;
			}
			String sName = null;
			for (TrackedSet trackedSet : getState().getTrackedSetsArrayList()) {
				if (trackedSet.contains(currentDefinedVariableRegion)) {
					// The presentation string is computed lazily and only once, because several
					// sets may contain the region.
					if (sName == null) {
						sName = UExpressionDumper
								.getPresentationForExpression(getPath(),
										_currentDefinedVariable);
					}
					trackedSet.addValue(VARIABLE_NAME, sName);
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void postSimulation(IPathElement element) {
			// The base simulation runs first, so the regions read below reflect the state after
			// this element.
			super.postSimulation(element);
			Region currentDefinedVariableRegion = USimulationStateReading
					.getRegion(getPath().getSimulationState(),
							_currentDefinedVariable);
			findSuspiciousValues(element, currentDefinedVariableRegion);

			ValidatingMethodAffectedElementListener validatingElementListener = new ValidatingMethodAffectedElementListener();
			DangerousMethodAffectedElementListener dangerousMethodElementListener = new DangerousMethodAffectedElementListener();
			// Dangerous sinks are checked on entry, while argument regions are still those at the
			// call site.
			if (element instanceof MethodEntering) {
				MethodEntering methodEntering = (MethodEntering) element;
				IMethodCall methodCall = methodEntering.getMethodCall();
				UAffectedElement.invokeActionOnAffectedElement(
						_dangerousMethodMatcher, methodCall, getState(),
						dangerousMethodElementListener);
				// Depth is raised after checking the call itself, so the call's own arguments are
				// judged at the outer depth.
				if (matchLoggingMethod(methodCall)) {
					_methodCallStackDepth++;
				}
			}
			// if we are exiting from a dangerous method, decrement depth
			// counter
			if (element instanceof MethodExit) {
				MethodExit methodExit = (MethodExit) element;
				IMethodCall methodCall = methodExit.getMethodCall();
				// Validation is applied on exit, after the validating method has run.
				UAffectedElement.invokeActionOnAffectedElement(
						_validatingMethodMatcher, methodCall, getState(),
						validatingElementListener);
				if (matchLoggingMethod(methodCall)) {
					_methodCallStackDepth--;
				}
			}
			// When either matcher handled the call, ordinary propagation is skipped, so sink and
			// validator results do not flow into the result variable.
			if (!validatingElementListener._matched
					&& !dangerousMethodElementListener._matched) {
				propagateAffectedRegions(element);
			}
		}

		/**
		 * @param methodCall
		 * @return true if methodCall matches defined dangerous method matchers
		 */
		private boolean matchLoggingMethod(IMethodCall methodCall) {
			// This matches the dangerous method matcher despite the name. The depth counter rises
			// and falls only on this test.
			return _dangerousMethodMatcher.match(methodCall.getTargetMethod());
		}

		/**
		 * Searches for TrackedSet affected by passed region.
		 * 
		 * @param region
		 *            region which existence could be checked on any TrackedSet.
		 * @return TrackedSet that contains the region or its reference target.
		 */
		private TrackedSet findAffectedTrackedSet(Region region) {
			if (region == null) {
				return null;
			}
			// A set also matches when it holds the region's reference target, for example the
			// object a reference variable points to.
			Region refRegion = USimulationStateReading.getReferenceTarget(
					getPath().getSimulationState(), region);
			for (TrackedSet trackedSet : getState().getTrackedSetsArrayList()) {
				if (trackedSet.contains(region)
						|| trackedSet.contains(refRegion)) {
					return trackedSet;
				}
			}
			return null;
		}

		/**
		 * Returns simple type for passed typed object.
		 * 
		 * @param value
		 *            typed object
		 * @return simple type from model for typed or null
		 */
		private IModelType getSimpleType(ITyped value) {
			IModelGeneralType generalType = value.getType();
			// By-reference types are unwrapped to their element type before the simple type is
			// taken.
			if (generalType.isByRef()) {
				generalType = generalType.getElementType();
			}
			return generalType.getSimpleType();
		}

		/**
		 * Checks if passed typed object corresponds to propagatable type. At
		 * current state the string type is propagated only.
		 * 
		 * @param value
		 *            typed object
		 * @return true if object has propagatable type or false in other cases.
		 */
		private boolean shouldBePropagated(ITyped value) {
			if (value == null) {
				return false;
			}
			IModelType modelType = getSimpleType(value);
			// A type with no simple type, such as some composite types, is never propagated.
			if (modelType == null) {
				return false;
			}
			return _stringTypeMatcher.match(modelType);
		}

		/**
		 * Handles method exit path element.
		 * <p>
		 * Propagation from that path element is done only if type of arguments
		 * and return value propagatable.
		 * </p>
		 * 
		 * <p>
		 * Note: extensive searches over regions can be done here. Propagation
		 * should not be performed to values that does not have type that can be
		 * propagatable.
		 * </p>
		 */
		private void handleMethodExit(MethodExit methodExit) {
			IMethodCall methodCall = methodExit.getMethodCall();

			// Prepare regions
			ITyped targetObject = methodCall.getTargetObject();
			ILValue definedVariable = methodCall.getDefinedVariable();
			Region targetObjectRegion = USimulationStateReading.getRegion(
					getPath().getSimulationState(), targetObject);
			Region definedVariableRegion = USimulationStateReading.getRegion(
					getPath().getSimulationState(), definedVariable);

			// Calculate if it's worth to perform searches
			boolean targetObjShouldBePropagated = shouldBePropagated(targetObject);
			boolean definedVariableShouldBePropagated = shouldBePropagated(definedVariable);

			// For each argument perform propagation.
			// Note: propagation requires extensive searches over regions so it
			// should be paid not every method exit but every method exit which
			// values can be propagatable (type check)
			for (ISimpleExpression parameter : methodCall.getParameters()) {
				if (targetObjShouldBePropagated) {
					propagate(parameter, targetObjectRegion);
				}
				if (definedVariableShouldBePropagated) {
					propagate(parameter, definedVariableRegion);
				}
			}
			if (targetObjShouldBePropagated) {
				propagate(targetObject, definedVariableRegion);
			}
		}

		/**
		 * Handles definition path element.
		 * 
		 * <p>
		 * Note: a lot of searches over regions can be done here, so propagation
		 * is limited by the defining expression type - for now it's done for
		 * cast expressions, array access and binary operations on arrays.
		 * </p>
		 */
		private void handleDefinition(ISingleDefinition definition) {
			ILValue definedVariable = definition.getDefinedVariable();
			IExpression expression = definition.getDefiningExpression();
			Region definedVariableRegion = USimulationStateReading.getRegion(
					getPath().getSimulationState(), definedVariable);
			// Without a region for the left-hand side there is nowhere to propagate to.
			if (definedVariableRegion == null) {
				return;
			}

			if (expression instanceof CastOperatorExpression) {
				ILValue castedValue = UCastExpression
						.getCastedValue((CastOperatorExpression) expression);
				propagate(castedValue, definedVariableRegion);
			} else if (expression instanceof ArrayElementAccess) {
				ArrayElementAccess arrayAccess = (ArrayElementAccess) expression;
				ILValue array = arrayAccess.getArray();
				propagate(array, definedVariableRegion);
			} else if (expression instanceof BinaryOperatorExpression) {
				BinaryOperatorExpression binaryOperatorExpression = (BinaryOperatorExpression) expression;
				ISimpleExpression firstExpression = binaryOperatorExpression
						.getValues()[0];
				if (!(firstExpression instanceof ILValue)) {
					return;
				}
				ILValue firstValue = (ILValue) firstExpression;
				if (!firstValue.getType().isArray()) {
					return;
				}
				Region firstValueRegion = USimulationStateReading.getRegion(
						getPath().getSimulationState(), firstValue);

				Region referenceRegion = USimulationStateReading
						.getReferenceTarget(getPath().getSimulationState(),
								firstValueRegion);
				// The region of the first operand is a reference, so its target must be the array
				// itself.
				if (!(referenceRegion instanceof ArrayRegion)) {
					return;
				}
				ArrayRegion arrayRegion = (ArrayRegion) referenceRegion;
				Value secondValue = USimulationStateReading
						.getValue(
								(AbstractSimulationState) getPath()
										.getSimulationState(),
								binaryOperatorExpression
										.getValues()[1]);
				// An index that cannot be evaluated gives no element region, so nothing is
				// propagated.
				if (secondValue != null) {
					Region subRegion = arrayRegion.getElementRegion(secondValue);
					TrackedSet trackedSet = findAffectedTrackedSet(subRegion);
					if (trackedSet != null) {
						// Only an already tracked element taints the result. Suspicious names are
						// not checked here.
						propagate(trackedSet, subRegion, definedVariableRegion);
					}
				}
			}
		}

		/**
		 * Generic propagation method. Deduces what procedure to call based on
		 * the passed element and its type.
		 * 
		 * @param element
		 * @see {@link #handleDefinition(ISingleDefinition)} and
		 *      {@link #handleMethodExit(MethodExit)}
		 */
		private void propagateAffectedRegions(IPathElement element) {
			if (element instanceof MethodExit) {
				handleMethodExit((MethodExit) element);
			} else if (element instanceof ISingleDefinition) {
				handleDefinition((ISingleDefinition) element);
			}
		}

		/**
		 * Basic propagation procedure.
		 * 
		 * @param expression
		 *            argument
		 * @param target
		 *            return value
		 */
		private void propagate(ISimpleExpression expression, Region target) {
			if (!(expression instanceof ILValue)) {
				return;
			}

			// The recursion also checks the whole array. An element of a tracked array counts as
			// tracked even if the element region itself is not in a set.
			if (expression instanceof ArrayElementAccess) {
				// also perform searches on arrays, not only elements
				propagate(((ArrayElementAccess) expression).getArray(), target);
			}

			ILValue value = (ILValue) expression;
			Region valueRegion = USimulationStateReading.getRegion(
					getPath().getSimulationState(), value);
			if (valueRegion == null) {
				return;
			}

			TrackedSet trackedSet = findAffectedTrackedSet(valueRegion);
			// An untracked but suspiciously named source starts a new set before it is propagated.
			if (trackedSet == null && isSuspiciousValue(value)) {
				trackedSet = track(value, valueRegion);
			}
			if (trackedSet != null) {
				propagate(trackedSet, valueRegion, target);
			}

		}

		/**
		 * Handles finalization of propagation for given trackedSet. As the
		 * method previously found tracked set, it can be directly used.
		 */
		private void propagate(TrackedSet trackedSet, Region source,
				Region target) {
			// A missing source or target region ends propagation silently.
			if (source == null || target == null) {
				return;
			}
			// The target's reference target is added too, so the pointed-to object is also seen as
			// tainted.
			trackedSet.add(target);
			Region refRegion = USimulationStateReading.getReferenceTarget(
					getPath().getSimulationState(), target);
			if (refRegion != null) {
				trackedSet.add(refRegion);
			}
		}

		/**
		 * @param value
		 * @return true if region corresponding to this value is tracked<br>
		 *         false otherwise
		 */
		protected boolean isTracked(ILValue value) {
			Region region = USimulationStateReading.getRegion(
					getPath().getSimulationState(), value);
			return region != null && isTracked(region);
		}

		protected boolean isTracked(Region region) {
			return getState().getFirstContainsTrackedSet(region) != null;
		}

		protected TrackedSet track(ILValue value) {
			Region region = USimulationStateReading.getRegion(getPath()
					.getSimulationState(), value);
			return track(value, region);
		}

		/**
		 * Checks if in tracked sets exists a region that is considered as
		 * validated. Iterates through all tracked sets so this method is
		 * generally slow. Should be used in limited, safe contexts, e.g method
		 * call.
		 * 
		 * @param region
		 *            region that is stored at {@link TrackedSet}
		 * @return true if trackedset of validate type exists which contains
		 *         region<br>
		 *         false otherwise
		 */
		private boolean isValidated(Region region) {
			return getValidatedTrackedset(region) != null;
		}

		/**
		 * Returns tracked set that contains information that given region is
		 * considered as validated.
		 * 
		 * @param region
		 *            region that is stored at {@link TrackedSet}
		 * @return trackedSet if there is one that conforms (contains region and
		 *         it's a validating type tracked set )<br>
		 *         null otherwise
		 */
		private TrackedSet getValidatedTrackedset(Region region) {
			for (TrackedSet ts : getState().getTrackedSetsArrayList()) {
				if (!ts.containsKey(VALIDATING_TRACKEDSET)) {
					continue;
				}
				if (ts.contains(region)) {
					return ts;
				}
				// The reference target is resolved again for each validating set, which is part of
				// why this lookup is slow.
				Region refRegion = USimulationStateReading.getReferenceTarget(
						getPath().getSimulationState(), region);
				if (refRegion != null && ts.contains(refRegion)) {
					return ts;
				}
			}
			return null;
		}

		protected TrackedSet track(ILValue value, Region region) {
			// -1 means the report is positioned at the end of the path at report time. Globals and
			// parameters have no defining element on this path.
			int pathSize = -1;
			if (!(value instanceof GlobalVariable)
					&& !(value instanceof Parameter)) {
				// Otherwise every element up to the current one is omitted. For example, a path of
				// size 10 stores 9.
				pathSize = getPath().getSize() - 1;
			}
			return track(value, region, pathSize);
		}

		protected TrackedSet track(ILValue value, Region region,
				int noOfOmittedElements) {
			TrackedSet trackedSet = getState().getFirstContainsTrackedSet(
					region);
			// An existing set containing the region, or a null region, makes this return null.
			// Callers that need the set must look it up themselves.
			if (region != null && trackedSet == null) {
				String sName = UExpressionDumper.getPresentationForExpression(
						getPath(), value);
				trackedSet = getState().getFirstEmptyTrackedSet();
				trackedSet.addValue(VARIABLE_NAME, sName);
				trackedSet.addValue(PATH_SIZE, noOfOmittedElements);
				trackedSet.add(region);
				return trackedSet;
			}
			return null;
		}

		private void validateRegion(Region region) {
			boolean added = false;
			for (TrackedSet trackedSet : getState().getTrackedSetsArrayList()) {
				if (trackedSet.contains(region)) {
					added = true;
					// Validation marks the whole set as validating, including all regions tracked
					// alongside this one.
					trackedSet.addEmptyValue(VALIDATING_TRACKEDSET);
				}
			}
			// An untracked region gets its own validating set, so later copies from it are treated
			// as validated.
			if (!added) {
				TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();
				trackedSet.addEmptyValue(VALIDATING_TRACKEDSET);
				trackedSet.add(region);
			}

		}

		private class ViolationInfo {
			private String sValueName;
			/**
			 * For example, a stored -1 is turned into the path size minus 1 at report time.
			 */
			private int noOfOmittedElements;

			public ViolationInfo(String sValueName, int noOfOmittedElements) {
				this.sValueName = sValueName;
				this.noOfOmittedElements = noOfOmittedElements;
			}
		}

		/**
		 * Searches for violation info according to passed in region.
		 * 
		 * <p>
		 * For now, certainty is not considered. Based on {@link #shouldReport}
		 * and presence in trackedSet is considered result. If region can be
		 * reported but there is no such region in TrackedSet, then no violation
		 * is detected.
		 * </p>
		 * 
		 * @precondition Track set should be added before calling this method.
		 * @param region
		 *            any region
		 * @return new violation info for region or null if it cannot be reported
		 */
		private ViolationInfo searchForViolationInfo(Region region) {
			// The region is filtered by shouldReport before the set lookup. A validated or safe
			// region gives no info even when it is tracked.
			if (region == null || !shouldReport(region)) {
				return null;
			}
			TrackedSet trackedSet = getState()
					.getFirstContainsTrackedSet(region);
			if (trackedSet == null) {
				return null;
			}
			String sName = (String) trackedSet.getValue(VARIABLE_NAME);
			int noOfOmittedElements = (Integer) trackedSet.getValue(PATH_SIZE);
			// For example, on a path of size 12 a stored -1 becomes 11.
			noOfOmittedElements = noOfOmittedElements == -1 ? getPath()
					.getSize() - 1 : noOfOmittedElements;
			return new ViolationInfo(sName, noOfOmittedElements);
		}

		/**
		 * Searches for violation info that is considered as dangerous for
		 * dangerous value.
		 * <p>
		 * For now, certainty is not considered. Based on {@link #shouldReport}
		 * and suspicy of value (used {@link #isSuspiciousValue(ILValue)}) result
		 * is considered. If value is suspicious and it can be reported then
		 * violation info is found for it, otherwise nothing.
		 * </p>
		 * <p>
		 * This method is used for values that should not be added to TrackedSet
		 * using {@link #track(ILValue)} but only after region will be checked
		 * for reference.
		 * </p>
		 * 
		 * @param dangerousValue
		 *            value that should be checked
		 * @return new violation info for dangerous value or null if value cannot
		 *         be reported
		 */
		private ViolationInfo searchForViolationInfo(ILValue dangerousValue) {
			Region region = USimulationStateReading.getRegion(getPath()
					.getSimulationState(), dangerousValue);
			// This covers values whose regions are not tracked but whose names are suspicious, and
			// it reports at the current element.
			if (shouldReport(region) && isSuspiciousValue(dangerousValue)) {
				String sName = UExpressionDumper.getPresentationForExpression(
						getPath(), dangerousValue);
				int noOfOmittedElements = getPath().getSize() - 1;
				return new ViolationInfo(sName, noOfOmittedElements);
			}
			return null;
		}

		/**
		 * Searches for any region that is tracked and should be reported.
		 * 
		 * @param region
		 *            initial region
		 * @return violationInfo or null if not found
		 */
		private ViolationInfo searchForViolationInfo(ILValue dangerousValue,
				Region region) {
			DnagreousRegionFinder dangerousRegionFinder = new DnagreousRegionFinder();
			if (region != null) {
				// first try to use value that is stored under given region
				region.accept(dangerousRegionFinder);
			}
			ViolationInfo violInfo = dangerousRegionFinder._violationInfo;
			if (violInfo == null) {
				// otherwise check the value itself
				violInfo = searchForViolationInfo(dangerousValue);
			}
			return violInfo;
		}

		/**
		 * Checks if passed dangerous value is not safe and may cause a
		 * violation. Violation is added for regions that are tracked and should
		 * be reported.
		 * 
		 * @param dangerousValue
		 * @param region
		 *            to be checked
		 */
		protected void dangerousUsageFound(ILValue dangerousValue, Region region) {
			ViolationInfo violationInfo = searchForViolationInfo(
					dangerousValue, region);
			if (violationInfo != null) {
				violate(violationInfo.sValueName,
						violationInfo.noOfOmittedElements);
			}
		}

		private void violate(String sValueName, int noOfOmittedElements) {
			violateAndContinueFlow(
					UFormat.format(AbstractSecuritySensitiveDataRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0],
							new Object[] { sValueName }), noOfOmittedElements);
		}

		private class DangerousMethodAffectedElementListener extends
				AbstractAffectedElementListener {
			private boolean _matched = false;

			@Override
			public void performAction(ILValue value, Region region) {
				// Set even when no violation is reported, so postSimulation skips normal
				// propagation for any matched sink.
				_matched = true;
				dangerousUsageFound(value, region);
			}

		}

		private class ValidatingMethodAffectedElementListener extends
				AbstractAffectedElementListener {
			private boolean _matched = false;

			@Override
			public void performAction(ILValue value, Region region) {
				_matched = true;
				if (region != null) {
					// Both the region and its reference target are validated, so both a reference
					// and the object it points to count as sanitized.
					validateRegion(region);
					Region refRegion = USimulationStateReading
							.getReferenceTarget(getPath().getSimulationState(),
									region);
					if (refRegion != null) {
						validateRegion(refRegion);
					}
				}
			}
		}

		/**
		 * Searches for dangerous regions that are on TrackedSets. Checking of
		 * dangerous value or region should be done using violationInfo
		 * obtained from this finder.
		 */
		private class DnagreousRegionFinder implements IRegionVisitor {

			private Set<Region> _visitedRegions = new HashSet<Region>();
			private ViolationInfo _violationInfo = null;

			private void visitRegion(Region region) {
				// The search stops at the first violation found. The visited set prevents endless
				// loops through cyclic references.
				if ((_violationInfo != null) || !_visitedRegions.add(region)) {
					return;
				}
				_violationInfo = searchForViolationInfo(region);
				Region refRegion = USimulationStateReading.getReferenceTarget(
						getPath().getSimulationState(), region);
				// References are followed only when the region itself gave nothing.
				if (_violationInfo == null && refRegion != null) {
					refRegion.accept(this);
				}
			}

			private void visiCompoundRegion(CompoundRegion<?> compRegion) {
				// The compound region itself is checked before its sub regions.
				visitRegion(compRegion);
				for (Region subRegion : compRegion.getSubRegions()) {
					subRegion.accept(this);
				}
			}

			@Override
			public void visitScalarRegion(ScalarRegion region) {
				visitRegion(region);
			}

			@Override
			public void visitStructureRegion(StructureRegion region) {
				visiCompoundRegion(region);
			}

			@Override
			public void visitArrayRegion(ArrayRegion region) {
				visiCompoundRegion(region);
			}
		}
	}
}
