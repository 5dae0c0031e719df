/*
 * Shapes how assignments and loop conditions are simulated while a path passes through a loop.
 * getLoopSimulator is the entry point. For an inequality on a loop condition, it registers a
 * LoopConditionExecutor that waits for the path to leave the loop and then asserts the iterator
 * against the bound plus the iteration value. For an update of the loop iterator, it swaps the
 * regular assignment simulator for one that produces fresh unknown values linked to the old ones,
 * and records ordering facts between them. Whether the current element counts as an update depends
 * on the iteration count read through ULoops, and handlePatternRepetition uses that same count to
 * cut paths that repeat a loop too often.
 */
package com.ellelia.flowanalysis.common.core.analyser.loops;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.ValueOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.AbstractSimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.UnaryExpressionProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.AssignmentInLoopSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ValueCopyingSimulator;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Loop executor that simulates loop conditions and updates of loop iterators.
 */
public final class LoopSimulationExecutor implements ILoopExecutor {

	/**
	 * Private so that INSTANCE is the only instance; the class has no instance fields, so all
	 * working data comes from the context passed to each call.
	 */
	private LoopSimulationExecutor() {
		//singleton
	}

	public static final LoopSimulationExecutor INSTANCE = new LoopSimulationExecutor();

	/**
	 * Returns implementation of simulator after loop exit. The assumption is that
	 * all specific loop handlers were called before this handler. In that case, the
	 * handler only needs to simulate iterator operation in loop if it is
	 * NumericOperation or pass everything to nonLoopSimulator.
	 */
	@Override
	public IAssignmentSimulator getLoopSimulator(ISimulationContext context, IExpression expression,
			IAssignmentSimulator nonLoopSimulator) {
		// Only a binary expression can be a comparison such as i < n; any other expression goes
		// straight to the iterator update handling.
		if (expression instanceof BinaryOperatorExpression) {
			simulateLoopCondition(context, (BinaryOperatorExpression) expression);
		}

		// First pass with no fallback: processLoopIteratorUpdate then returns null unless it
		// recognised an iterator update in an operator expression, so a non-null result is always
		// a loop-specific simulator.
		IAssignmentSimulator loopSimulator = processLoopIteratorUpdate(context, expression, null);
		if (loopSimulator != null) {
			return loopSimulator;
		}

		// Second pass with the regular simulator, which also covers plain copies and value
		// assignments to the iterator, and otherwise hands the regular simulator back unchanged.
		return processLoopIteratorUpdate(context, expression, nonLoopSimulator);
	}

	private void simulateLoopCondition(ISimulationContext context, BinaryOperatorExpression binaryExpression) {
		BinaryOperator operator = binaryExpression.getBinaryOperator();
		if (!(operator instanceof InequalityOperator)) { //only inequality comparisons
			return;
		}

		// Only the element flagged as the loop condition is handled; the same comparison elsewhere
		// on the path registers nothing.
		IControlFlowElement current = context.getCurrentElement().getPathElement().getCfgElement();
		if (!UCfeFlags.testFlag(current, UCfeFlags.LOOP_CONDITION)) {
			return;
		}

		LoopDescriptor descriptor = current.getLoopDescriptor();
		if (descriptor == null) {
			return;
		}

		// The iteration expression's value is later added to the bound at loop exit; without it
		// there is nothing to build the exit relation from.
		ISimpleExpression iterationExpression = descriptor.getIterationExpression();
		if (iterationExpression == null) {
			return;
		}

		ILValue iterator = descriptor.getIterator();
		SimulationState simulationState = context.getSimulationState();
		Value iteratorValue = USimulationStateReading.getValue(simulationState, iterator);
		InequalityOperator inequalityOperator = (InequalityOperator) operator;
		ISimpleExpression firstOperand = binaryExpression.getValues()[0];
		ISimpleExpression secondOperand = binaryExpression.getValues()[1];
		Value bound;
		// Normalises the comparison so it reads with the iterator on the left: for 10 > i the
		// bound is 10 and the operator is inverted. A condition that does not name the iterator as
		// a whole operand, such as i + 1 < n, is ignored.
		if (firstOperand.equals(iterator)) {
			bound = USimulationState.getValue(context, secondOperand);
		} else if (secondOperand.equals(iterator)) {
			bound = USimulationState.getValue(context, firstOperand);
			inequalityOperator = inequalityOperator.invert();
		} else {
			return;
		}

		// An unknown bound is accepted only after the path has walked the loop body at least once;
		// on the first arrival at the condition nothing is registered for it.
		if (bound instanceof UnknownValue && !loopBodyWasProcessedAtLeastOnce(context, descriptor)) {
			return;
		}

		Value iterationValue = USimulationState.getValue(context, iterationExpression);

		// Skips loops whose constant iteration value has the same sign as the operator. Example:
		// for i < n signum gives -1, so a value of 1 registers a listener while -1 returns here; a
		// value of 0 matches neither sign and is registered.
		if (iterationValue instanceof NumericConstant) {
			if (signum(inequalityOperator) == ((NumericConstant) iterationValue).signum()) {
				return;
			}
		}

		// When the iterator is unknown, each value tied to it by an UnknownDependencyInLoop fact
		// gets its own listener with the same bound and operator. The facts are copied first
		// because addListener registers a new fact on this same state while the loop runs.
		if (iteratorValue instanceof UnknownValue) {
			Collection<IFact> facts = new ArrayList<IFact>(simulationState.getFacts((UnknownValue) iteratorValue));
			for (IFact fact : facts) {
				if (fact instanceof UnknownDependencyInLoop) {
					UnknownDependencyInLoop dep = (UnknownDependencyInLoop) fact;
					UnknownValue lhs = (UnknownValue) dep.getLeftHandSide();
					// The dependency may hold the iterator on either side; the other side is taken
					// as the neighbour.
					Value neighbourIterator = lhs.equals(iteratorValue) ? dep.getOperand() : lhs;
					addListener(context, descriptor, iterationValue, iterator, neighbourIterator, bound,
							inequalityOperator);
				}
			}
		}

		// The iterator's own listener is added in every case that reaches here, whether its value
		// is known or unknown.
		addListener(context, descriptor, iterationValue, iterator, iteratorValue, bound, inequalityOperator);
	}

	/**
	 * If one variable is being modified inside loop, the region of this variable
	 * is set as unknown. If loop condition is related to this variable, then we
	 * "hijack" it, and we will use that fact to create additional fact, related to
	 * loop iteration count. It needs to be done in this part, because after loop
	 * end, it will be writeValue at this field.
	 */
	private IAssignmentSimulator processLoopIteratorUpdate(ISimulationContext context, IExpression expression,
			IAssignmentSimulator nonLoopSimulator) {
		// The simple expression branch needs a regular simulator to inspect, so it is never taken
		// on the first pass from getLoopSimulator. Both branches require the current element to be
		// an update of the loop's iterator after at least one iteration.
		if (nonLoopSimulator != null &&
				!(expression instanceof UnknownTypedValue) &&
				expression instanceof ISimpleExpression &&
				getIfLoopConditionModification(context) != null) {
			return processLoopIteratorUpdateForSimpleExpression(context, expression, nonLoopSimulator);
		} else if (expression instanceof ValueOperatorExpression && getIfLoopConditionModification(context) != null) {
			return processLoopIteratorUpdateForValueOperatorExpression(context, (ValueOperatorExpression) expression,
					nonLoopSimulator);
		}
		return nonLoopSimulator;
	}

	private IAssignmentSimulator processLoopIteratorUpdateForSimpleExpression(ISimulationContext context, IExpression expression,
			IAssignmentSimulator nonLoopSimulator) {
		PathSimulationState simulationState = context.getSimulationState();
		Value rhsValue;
		// A compile-time constant assigned to the iterator, as in i = 0, keeps its normal
		// simulation; other new values fall through to the checks below.
		if (nonLoopSimulator instanceof NewValueAssignmentSimulator) {
			NewValueAssignmentSimulator valueAssignmentSimulator = (NewValueAssignmentSimulator) nonLoopSimulator;
			rhsValue = valueAssignmentSimulator.getRhsValue();
			RegionAssignmentInfo assignmentInfo = valueAssignmentSimulator.getInfo();
			if (rhsValue instanceof Constant && assignmentInfo.isCompileTimeValue()) {
				return valueAssignmentSimulator;
			}
		} else if (nonLoopSimulator instanceof ValueCopyingSimulator) {
			// For a copy, the source region's value is read; a missing value is filled with a
			// fresh unknown and stored back, so the source and the copy share that one unknown.
			Region rhsRegion = ((ValueCopyingSimulator) nonLoopSimulator).getRhsRegion();
			rhsValue = simulationState.getValue(rhsRegion);
			if (rhsValue == null) {
				rhsValue = simulationState.createUnknownValue();
				simulationState.setValue(rhsRegion, rhsValue);
			}
		} else {
			// Any other kind of simulator is replaced by one writing a fresh unknown, dropping
			// whatever the assignment would have computed.
			return new NewValueAssignmentSimulator(simulationState.createUnknownValue());
		}

		// An unknown source keeps the copy but routes it through LoopRegionAssignmentSimulator. A
		// known non-constant value, or a constant not known at compile time, becomes a fresh
		// unknown.
		if (rhsValue instanceof UnknownValue) {
			return new LoopRegionAssignmentSimulator(nonLoopSimulator);
		}

		return new NewValueAssignmentSimulator(simulationState.createUnknownValue());
	}

	private IAssignmentSimulator processLoopIteratorUpdateForValueOperatorExpression(ISimulationContext context,
			IExpression expression, IAssignmentSimulator nonLoopSimulator) {
		// Increments and decrements such as i++ are rewritten by UnaryExpressionProcessor into a
		// binary expression, so both forms share the code below.
		if (expression instanceof UnaryOperatorExpression) {
			UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression) expression;
			expression = UnaryExpressionProcessor.getBinaryExpressionFromIncrementDecrement(context,
					unaryExpression.getValues()[0],
					unaryExpression.getOperator());
		}
		if (!(expression instanceof BinaryOperatorExpression)) {
			return nonLoopSimulator;
		}

		LoopDescriptor.LoopUpdateDescriptor descriptor = getIfLoopConditionModification(context);
		ILValue iterator = descriptor != null ? descriptor.getIterator() : null;
		if (iterator == null) {
			return nonLoopSimulator;
		}

		BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression) expression;
		// The assignment part is stripped from the operator, so a compound update is handled
		// through its plain operator.
		BinaryOperator operator = binaryExpression.getBinaryOperator().stripAssignment();
		ISimpleExpression[] aOperands = binaryExpression.getValues();
		Value operand1 = USimulationState.getValue(context, aOperands[0]);
		Value operand2 = USimulationState.getValue(context, aOperands[1]);
		Value iteratorValue = null;
		Value possibleConstant;

		PathSimulationState simulationState = context.getSimulationState();

		// The iterator may be the left operand of any operator, but the right operand only of a
		// commutative one: i - 1 and 1 + i are accepted, while 10 - i returns the fallback.
		if (iterator.equals(aOperands[0])) {
			// A constant iterator on the left of a non-commutative operator is replaced by a fresh
			// unknown, so i - 1 with i known as 5 does not carry a constant through the loop.
			if (operand1 instanceof NumericConstant && !operator.isCommutative()) {
				operand1 = simulationState.createUnknownValue();
			}
			possibleConstant = operand2;
			iteratorValue = operand1;
		} else {
			possibleConstant = operand1;
			if (operator.isCommutative() && iterator.equals(aOperands[1])) {
				iteratorValue = operand2;
			}
		}

		if (iteratorValue == null) {
			return nonLoopSimulator;
		}

		// The update's result is always a new unknown. createAdditionalInequalities relates it to
		// the old iterator value when the other operand is a numeric constant.
		UnknownValue lhs = simulationState.createUnknownValue();
		createAdditionalInequalities(lhs, iteratorValue, possibleConstant, operator, context);

		// An unknown old value is linked to the new one through an UnknownDependencyInLoop fact; a
		// known old value yields a plain new unknown.
		if (iteratorValue instanceof UnknownValue) {
			return new AssignmentInLoopSimulator(simulationState.createUnknownDependencyInLoop(lhs,
					(UnknownValue) iteratorValue), false);
		}

		return new NewValueAssignmentSimulator(lhs);
	}

	private static LoopDescriptor.LoopUpdateDescriptor getIfLoopConditionModification(ISimulationContext context) {
		IPathElement element = context.getCurrentElement().getPathElement();
		LoopDescriptor descriptor = element.getCfgElement().getLoopDescriptor();
		if (descriptor != null) {
			IIfStatement loopHeader = descriptor.getLoopHeader();

			int loopCounter = ULoops.getAlreadyDoneIterations(context, descriptor);

			// A path that begins inside this loop is already iterating, so for a non do-while loop
			// a zero count is raised to 1 in that case. ULoops already counts the first pass of a
			// do-while loop.
			if (loopCounter == 0 && !UControlFlowElement.isDoWhile(loopHeader)) {
				IPathElement firstElement = context.getCurrentElement().getFlowPath().getFirstPathElement();
				LoopDescriptor firstDescriptor = firstElement.getCfgElement().getLoopDescriptor();
				if (firstDescriptor != null && firstDescriptor.equals(descriptor)) {
					loopCounter = 1;
				}
			}

			if (loopCounter > 0) {
				// With at least one iteration done, the descriptor decides for this element; its
				// result, possibly null, is what the callers test.
				return descriptor.getDescriptorForConditionUpdateElement(element);
			}
		}
		return null;
	}

	/**
	 * Walks the path backward from the current element through the given loop's non-body elements,
	 * such as its condition and update. Reaching a LOOP_BODY element, or meeting a non-body
	 * element a second time, returns true. Leaving the loop, reaching another loop's element or
	 * running out of path returns false. Example: body, update, condition (current) walks
	 * condition, then update, then body, and returns true.
	 */
	private static boolean loopBodyWasProcessedAtLeastOnce(ISimulationContext context, LoopDescriptor descriptor) {
		Set<IControlFlowElement> elements = new HashSet<IControlFlowElement>();
		boolean bIsFirstElement = true;
		for (IPathElement element : context.getCurrentElement().backward()) {
			IControlFlowElement cfgElement = element.getCfgElement();
			// A first element outside any loop is skipped, so the walk can start from the element
			// just after a loop exit.
			if (!UControlFlowElement.isInsideLoop(cfgElement) && bIsFirstElement) {
				bIsFirstElement = false;
				continue;
			}
			bIsFirstElement = false;
			boolean sameLoop = descriptor.equals(cfgElement.getLoopDescriptor());
			if (sameLoop && UControlFlowElement.isInsideLoop(cfgElement)) {
				if (!UCfeFlags.testFlag(cfgElement, UCfeFlags.LOOP_BODY) &&
						!elements.contains(cfgElement)) {
					elements.add(cfgElement);
					continue;
				}
			} else {
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public PathBuildingInstruction handlePatternRepetition(ISimulationContext context) {
		// When loops may be entered more than twice, this handler never cancels a path.
		if (FAGlobalProperties.INSTANCE.isEnteringLoopMoreThanTwoTimesEnabled())
			return null;

		LoopDescriptor descriptor = ULoops.getLoopDescriptor(context);
		if (descriptor == null) {
			return null;
		}

		int alreadyDoneIterations = ULoops.getAlreadyDoneIterations(context, descriptor);
		// Example: a count of 3 cancels the path as a repeated pattern; counts 0 to 2 let it
		// continue.
		if (alreadyDoneIterations > 2) {
			return PathBuildingInstruction.CANCEL_PATH_REPEAT_PATTERN;
		}
		return null;
	}

	/**
	 * Registers a listener which, after leaving the loop, asserts the relation between
	 * the iterator value and the bound increased by the iteration value.
	 */
	private static void addListener(ISimulationContext context, LoopDescriptor descriptor, Value iterationValue,
			ILValue iterator, Value iteratorValue, Value bound, InequalityOperator inequalityOperator) {
		// The listener receives loop context events from the context and is also registered as a
		// fact of the simulation state, so it travels with the state's other facts.
		LoopConditionExecutor listener = new LoopConditionExecutor(iterationValue, iterator, iteratorValue, bound,
				descriptor, inequalityOperator);
		context.addListener(listener);
		context.getSimulationState().registerNewFact(listener);
	}

	private static int signum(InequalityOperator inequalityOperator) {
		// Maps less-type comparisons to -1 and every other comparison to 1, for comparison with
		// the sign of a constant iteration value.
		return inequalityOperator.isLessType() ? -1 : 1;
	}

	private static final PerformanceMeter _LOOP_CONDITION_PROFILER = UProfiler.getMeter(
			"Loop condition simulation");

	/**
	 * The helper class for addListener() method. When the loop is left, it asserts
	 * the inequality between the iterator value and the bound increased by the
	 * iteration value.
	 */
	public final static class LoopConditionExecutor extends AbstractSimulationListener implements IFact {
		/**
		 * Within this class the iterator variable is used only for its type in the bound
		 * arithmetic, and it is passed on unchanged to clones.
		 */
		private final ILValue _iterator;
		/**
		 * The iteration value, tracked iterator value and bound are non-final because
		 * replaceValue, assignmentInLoopFound and deepClone substitute them as the simulation
		 * rewrites unknowns.
		 */
		private Value _iterationValue;
		private Value _iteratorValue;
		private Value _bound;
		private final LoopDescriptor _descriptor;
		private final InequalityOperator _assertionOperator;

		private LoopConditionExecutor(Value iterationValue, ILValue iterator, Value iteratorValue, Value bound,
				LoopDescriptor descriptor, InequalityOperator assertionOperator) {
			//iteration value, iterator value and bound can be replaced later
			_iterationValue = iterationValue;
			_iterator = iterator;
			_iteratorValue = iteratorValue;
			_bound = bound;
			_descriptor = descriptor;
			_assertionOperator = assertionOperator;
		}

		@Override
		public void loopContextChanged(ISimulationContext context, IPathElement previous, IPathElement current,
				long previousLoopFlags, long currentLoopFlags) {
			// A missing value leaves nothing to assert, so the listener unregisters itself.
			if (_bound == null || _iterationValue == null || _iteratorValue == null) {
				context.removeListener(this);
				return;
			}

			// The assertion is made only on an exit after the body has been walked, and only when
			// the element just left belongs to this loop; otherwise the listener stays registered
			// for a later exit.
			if (isLoopExiting(previousLoopFlags, currentLoopFlags, current)) {
				if (loopBodyWasProcessedAtLeastOnce(context, _descriptor)) { //the loop has been already checked.
					LoopDescriptor currentDescriptor = previous.getCfgElement().getLoopDescriptor();
					if (_descriptor.equals(currentDescriptor)) {
						// Example: for i < n with an iteration value of 1, this asserts i < n + 1
						// on the value i holds after the loop; the sum is computed in the
						// iterator's type.
						Value upperBound = BinaryExpressionProcessor.processArithmeticOperation(context, _bound, _iterationValue,
								BinaryOperator.PLUS, _iterator.getType());
						context.getSimulationState().assertInequality(context, _iteratorValue, upperBound, _assertionOperator);
						context.removeListener(this);
					}
				}
			}
		}

		private boolean isLoopExiting(long previousLoopFlags, long currentLoopFlags, IPathElement current) {
			// An exit is either a move from a loop condition to an element outside every loop, or
			// a step onto an element of a different loop.
			if ((previousLoopFlags & UCfeFlags.LOOP_CONDITION) != 0 && !UControlFlowElement.isInsideLoop(currentLoopFlags)) {
				return true;
			}
			LoopDescriptor currentLoopDescriptor = current.getCfgElement().getLoopDescriptor();
			if (currentLoopDescriptor != null && !currentLoopDescriptor.equals(_descriptor)) {
				return true;
			}
			return false;
		}

		@Override
		public void assignmentInLoopFound(Region lhsRegion, UnknownDependencyInLoop dependency,
				boolean simpleAssignment) {
			// When a new dependency is derived from the tracked iterator value, its left-hand side
			// becomes the tracked iterator value used in the exit assertion.
			if (dependency.getOperand().equals(_iteratorValue)) {
				_iteratorValue = dependency.getLeftHandSide();
			}
		}

		@Override
		public void visitValues(IUnknownValueVisitor visitor) {
			// Only unknown values are passed to the visitor; any of the three that are known are
			// skipped.
			if (_iterationValue instanceof UnknownValue) {
				visitor.visitUnknownValue((UnknownValue) _iterationValue);
			}
			if (_iteratorValue instanceof UnknownValue) {
				visitor.visitUnknownValue((UnknownValue) _iteratorValue);
			}
			if (_bound instanceof UnknownValue) {
				visitor.visitUnknownValue((UnknownValue) _bound);
			}
		}

		@Override
		public void inequalitiesGraphUpdated(Modifications modifications, InequalitiesGraph inequalitiesGraph,
				ISimulationContext context) {}

		@Override
		public boolean referenceInitialized(Modifications modifications, Value value) {
			return false;
		}

		@Override
		public void validate(IFact fact, Modifications modifications) {}

		@Override
		public boolean replaceValue(Modifications modifications, UnknownValue oldValue, Value newValue,
				ISimulationContext context) {
			// Each tracked value is compared separately, so one replacement may update several of
			// them; the result is always false.
			if (oldValue.equals(_iterationValue)) {
				_iterationValue = newValue;
			}
			if (oldValue.equals(_iteratorValue)) {
				_iteratorValue = newValue;
			}
			if (oldValue.equals(_bound)) {
				_bound = newValue;
			}
			return false;
		}

		@Override
		public boolean assertionsUpdated(Modifications modifications, NotEqualAssertion assertion,
				AbstractSimulationState simulationState) {
			return false;
		}

		@Override
		public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
			// The values are cloned through the shared identity map, so the copy tracks the same
			// clones as the rest of the cloned state; the iterator, descriptor and operator are
			// shared with the original.
			Value iterationValue = UDeepCloning.tryClone(clones, _iterationValue);
			Value iteratorValue = UDeepCloning.tryClone(clones, _iteratorValue);
			Value bound = UDeepCloning.tryClone(clones, _bound);

			return new LoopConditionExecutor(iterationValue, _iterator, iteratorValue, bound, _descriptor, _assertionOperator);
		}

		@Override
		public int getId() {
			return _iterationValue.getId() + _iteratorValue.getId() + _bound.getId();
		}

		@Override
		public String toString() {
			return "\"true\"==" + _iteratorValue + _assertionOperator + '(' + _bound + '+' + _iterationValue
					+ ") after the loop has exited";
		}
	}

	/**
	 * Creates some new inequalities related to loop iteratorValue variable.
	 */
	private static void createAdditionalInequalities(UnknownValue lhs, Value firstOperand, Value secondOperand,
			BinaryOperator operator2, ISimulationContext context) {
		InequalityOperator inequalityOperator;
		// Operators listed as growing the value choose lhs > old value, and those listed as
		// shrinking it choose lhs < old value; any other operator adds nothing. Example: i + 1
		// asserts lhs > i and i - 1 asserts lhs < i.
		if (UOperator.isAnyOf(operator2, UOperator.PLUS.or(UOperator.TIMES).or(UOperator.LEFT_SHIFT))) {
			inequalityOperator = InequalityOperator.GREATER_THAN;
		} else if (UOperator.isAnyOf(operator2,
				UOperator.MINUS.or(UOperator.DIVIDE_REMAINDER).or(UOperator.RIGHT_SHIFT))) {
			inequalityOperator = InequalityOperator.LESS_THAN;
		} else {
			return;
		}
		// Nothing is asserted unless the other operand is a numeric constant. A negative constant
		// inverts the chosen relation, so for i + (-1) the GREATER_THAN picked for plus is
		// inverted.
		if (secondOperand instanceof NumericConstant) {
			//Sign of second operand has impact on new inequality.
			int sign = ((NumericConstant) secondOperand).signum();
			if (sign < 0) {
				inequalityOperator = inequalityOperator.invert();
			}
			context.getSimulationState().assertInequality(context, lhs, firstOperand, inequalityOperator);
		}
	}

	/**
	 * Wraps a regular copy whose source is unknown, so that inside the loop the target does not
	 * simply keep the source's unknown.
	 */
	private static class LoopRegionAssignmentSimulator implements IAssignmentSimulator {

		private final IAssignmentSimulator _regularSimulator;

		LoopRegionAssignmentSimulator(IAssignmentSimulator regularSimulator) {
			_regularSimulator = regularSimulator;
		}

		@Override
		public void simulate(ISimulationContext context, Region targetRegion) {
			SimulationState simulationState = context.getSimulationState();
			// The regular assignment runs first, then its result in the target region is replaced.
			// An unknown result becomes the operand of a new UnknownDependencyInLoop, whose fresh
			// left-hand side is simulated into the target as a simple assignment; anything else
			// becomes a fresh unknown.
			_regularSimulator.simulate(context, targetRegion);

			Value assignmentResult = simulationState.getValue(targetRegion);
			if (assignmentResult instanceof UnknownValue) {
				UnknownDependencyInLoop fact = simulationState.createUnknownDependencyInLoop(
						simulationState.createUnknownValue(), (UnknownValue) assignmentResult);
				new AssignmentInLoopSimulator(fact, true).simulate(context, targetRegion);
			} else {
				new NewValueAssignmentSimulator(simulationState.createUnknownValue()).simulate(context, targetRegion);
			}
		}
	}

	/**
	 * Nothing is done per element; this executor acts only through getLoopSimulator,
	 * handlePatternRepetition and the listeners it registers.
	 */
	@Override
	public void simulate(ISimulationContext context) {}

	@Override
	public void preSimulate(ISimulationContext context) {}
}
