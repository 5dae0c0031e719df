/*
 * Follows loops during symbolic path simulation for the bounds-checking rule and turns loop
 * conditions and loop-iterator values into bounds on the index interval held in the shared rule
 * state. The simulator drives it through listener hooks. postSimulation picks up loop
 * if-statements and jumps, while regionValueKnown, formulaFactFound and regionAssignment relate
 * values to the index and pass comparisons to checkLoopBound. That method either bounds the
 * interval at once or registers a LoopBoundFinder that retries when the loop condition is left.
 * When the iterator differs from the index, a separate iterator interval is kept, and refine
 * applies it to the index interval once a constant offset between the two is known.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.UValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValuesContradictionException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.AbstractSimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.rules.TrackedRegionsCollector;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;

import java.math.BigInteger;
import java.util.Collection;
import java.util.IdentityHashMap;

/**
 * Implements IDeepCloneable so that it can be copied together with the rule state. deepClone uses
 * the shared clone map, so references to the same state or interval resolve to a single copy.
 */
final class LoopAnalyser extends AbstractSimulationListener implements IDeepCloneable {

  /**
   * Shared rule state that supplies the index value, index interval, tracked region sets,
   * simulation context and rule listener.
   */
  private BoundsCheckingRuleEnforcer.BoundsCheckingRuleState _state;

  /**
   * Next flow element after a jump that was seen before any loop became active or any relevant
   * condition was processed. enteredInLoopViaBreak compares it with a loop's else-branch.
   */
  private IControlFlowElement _loopEnteringPoint = null;
  /**
   * Non-null exactly while a loop is active, as isActive reports. regionValueKnown clears it once
   * a bounding value has been added.
   */
  private LoopDescriptor _activeLoopDescriptor = null;
  /**
   * Set once the first loop condition that mentions the index has been handled. Later conditions
   * only refresh _fromOutsideOfLoop and _isDoWhile.
   */
  private boolean _loopConditionProcessed = false;

  /**
   * True when the most recent loop condition evaluated to false on this path.
   * checkNotEnteringLoopPath then cancels the path at a loop-entering element.
   */
  private boolean _fromOutsideOfLoop = false;

  /**
   * Interval for an iterator that is a different value from the index. When it is null,
   * getLoopIteratorInterval falls back to the index interval itself.
   */
  private UnknownValuesInterval _loopIteratorInterval;
  private Region _loopIteratorRegion;
  /**
   * Constant linking index and iterator, found by refine. It is null until a matching fact exists,
   * and after that it is never searched for again.
   */
  private BigInteger _loopIteratorOffsetFromIndex;
  private boolean _loopIteratorOffsetInverted;

  /**
   * Set by any processed loop condition, even one that does not involve the index.
   * formulaFactFound uses it to spot index changes after a loop.
   */
  private boolean _loopProcessed = false;

  /**
   * Do-while flag of the latest loop condition. For a do-while, an untracked index value seen in
   * the condition is not taken as a bound.
   */
  private boolean _isDoWhile = false;

  /**
   * Set when a tracked region receives a plus or minus formula while no loop is active, after a
   * loop has been processed.
   */
  private boolean _indexIsChangedInsideLoop = false;

  LoopAnalyser(BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state) {
    _state = state;
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////
  // Override APIs
  // /////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void preInitialization(IPathElement element) {
    // Runs before each path element, so the path is cancelled before a loop body is simulated on a
    // path whose condition was false.
    checkNotEnteringLoopPath(element);
  }

  @Override
  public void postSimulation(IPathElement element) {
    // The loop condition or jump is recorded first, so that refine sees an iterator interval
    // created by loopConditionFound.
    if (element instanceof IIfStatement) {
      IIfStatement ifStatement = (IIfStatement)element;
      if (UControlFlowElement.isLoopIfStatement(ifStatement)) {
        loopConditionFound(ifStatement);
      }
    }
    else if (element instanceof IJumpInFlow) {
      jumpInFlowFound((IJumpInFlow)element);
    }

    refine();
  }

  /**
   * Links the iterator interval to the index interval through a shared fact. For example, index =
   * i + 2 gives offset 2, and index = i - 2 gives -2. index = 2 - i also gives -2, but with the
   * inverted flag set because the constant is the first operand.
   */
  private void refine() {
    if (_loopIteratorInterval == null) {
      return;
    }
    // The search only runs until an offset is stored. Every later call goes straight to the
    // refinement below.
    if (_loopIteratorOffsetFromIndex == null) {
      Value indexValue = _state.getIndexValue();
      Value loopIteratorValue = _state.getSimulationState().getValue(_loopIteratorRegion);

      // Facts are kept only for unknown symbolic values, so known values cannot be linked this
      // way.
      if (indexValue instanceof UnknownValue && loopIteratorValue instanceof UnknownValue) {
        Collection<IFact> indexValueFacts = _state.getSimulationState()
            .getFacts((UnknownValue)indexValue);
        Collection<IFact> loopIteratorFacts = _state.getSimulationState()
            .getFacts((UnknownValue)loopIteratorValue);
        for (IFact fact : indexValueFacts) {
          if (loopIteratorFacts.contains(fact)) {
            if (fact instanceof BinaryExpressionFact) {
              BinaryExpressionFact binaryExpressionFact = (BinaryExpressionFact)fact;
              BinaryExpression expression = binaryExpressionFact.getExpression();
              // Only facts that define the index, and whose first unknown operand is the iterator,
              // are usable.
              if (binaryExpressionFact.getLeftHandSide().equals(indexValue) &&
                  BinaryExpression.getFirstUnknownValue(expression).equals(loopIteratorValue)) {
                IntegerConstant integerConstant =
                    BinaryExpression.getFirstIntegerConstant(expression);
                // A fact without an integer constant, such as index = i + n, gives no fixed offset
                // and is skipped.
                if (integerConstant == null) {
                  continue;
                }
                Operator operator = expression.getOperator();
                if (UOperator.isAnyOf(operator, UOperator.PLUS)) {
                  // The loop does not stop at the first match, so a later matching fact overwrites
                  // an offset set earlier in the same pass.
                  _loopIteratorOffsetFromIndex = integerConstant.getValue();
                }
                else if (UOperator.isAnyOf(operator, UOperator.MINUS)) {
                  _loopIteratorOffsetFromIndex = integerConstant.getValue().negate();
                  _loopIteratorOffsetInverted = expression.getFirstOperand().equals(integerConstant);
                }
              }
            }
          }
        }
      }
    }

    if (_loopIteratorOffsetFromIndex != null) { // we have loop->index offset already
      _state.getIndexInterval().refine(_loopIteratorInterval, _loopIteratorOffsetFromIndex,
          _loopIteratorOffsetInverted);
    }
  }

  /**
   * When a loop dependency defines the current index value, the dependency is traversed from
   * lhsRegion by a TrackedRegionsCollector, so that regions feeding the index inside the loop are
   * tracked.
   */
  @Override
  public void assignmentInLoopFound(Region lhsRegion, UnknownDependencyInLoop dependency,
      boolean simpleAssignment) {
    Value indexValue = _state.getIndexValue();
    if (indexValue != null && indexValue.equals(dependency.getLeftHandSide())) {
      TrackedRegionsCollector collector = new TrackedRegionsCollector(_state, lhsRegion);
      collector.handleTransition(new TrackedRegionsCollector.FactLhsTraverser(),
          TrackedRegionsCollector.ALL_VALUES_TRAVERSER, dependency);
    }
  }

  /**
   * Reports a value that became known for a region. Inside an active loop it can close the index
   * range, create the iterator interval, or replace a region by a constant.
   */
  @Override
  public void regionValueKnown(Region region, Value value) {
    // The context is read before the checks because its loop flags decide whether the value may be
    // used as a bound.
    ISimulationContext context = _state.getSimulationContext();
    if (value != null && isActive()) {
      boolean isTrackedRegion = _state.getDefaultTrackedSet().contains(region);
      boolean isIndexOrChangedIndex = isIndexOrChangedIndex(_state.getIndexValue(), value);
      // Either the region is tracked or the value is the index, or is linked to it. In addition,
      // the simulation must be outside any loop, or, for an untracked value, inside the condition
      // of a loop that is not a do-while.
      if ((isTrackedRegion || isIndexOrChangedIndex) &&
          (notInsideLoop(context) ||
              ((!isTrackedRegion) && !_isDoWhile &&
                  (context.getLoopFlags() & UCfeFlags.LOOP_CONDITION) != 0L))) {
        UnknownValuesInterval indexInterval = getLoopIteratorInterval();
        indexInterval.addSecondUnknown(value, false, context, true);
        // Deactivating the loop here means that a later value cannot add another second unknown
        // for the same loop.
        _activeLoopDescriptor = null;
      }

      // A tracked region holding a value other than the index, but linked to it, marks a separate
      // iterator. Its interval starts as a copy of the index interval with zero offset.
      if (_loopIteratorInterval == null && isTrackedRegion &&
          !value.equalValue(_state.getIndexValue()) && isIndexOrChangedIndex) {
        UnknownValuesInterval indexInterval = _state.getIndexInterval();
        _loopIteratorInterval = new UnknownValuesInterval();
        _loopIteratorInterval.refine(indexInterval, BigInteger.ZERO, false);
      }
    }

    // Constant values are substituted for their region in the iterator interval, so that symbolic
    // bounds referring to that region become numeric.
    if (value instanceof IntegerConstant) {
      if (_loopIteratorInterval != null) {
        BigInteger constant = ((IntegerConstant)value).getValue();
        _loopIteratorInterval.replace(region, constant);
      }
    }

    refine();
  }

  @Override
  public void formulaFactFound(Region lhsRegion, Formula formula) {
    if (!(formula instanceof BinaryExpressionFact)) {
      return;
    }
    BinaryExpressionFact fact = (BinaryExpressionFact)formula;
    BinaryExpression expression = fact.getExpression();
    PathSimulationState simulationState = _state.getSimulationState();

    // Only plus and minus facts can change the index or tracked regions step by step.
    if (UOperator.isAnyOf(expression.getOperator(), UOperator.PLUS_MINUS)) {
      IControlFlowElement currentElement = _state.getSimulationContext().getCurrentElement()
          .getPathElement().getCfgElement();
      Value indexValue = _state.getIndexValue();
      // Inside a loop, a fact that defines the index value causes its operands' regions to be
      // collected as tracked, in the same way as assignmentInLoopFound.
      if (UControlFlowElement.isInsideLoop(currentElement)
          && (indexValue != null)
          && indexValue.equals(fact.getLeftHandSide())) {
        TrackedRegionsCollector collector = new TrackedRegionsCollector(_state, lhsRegion);
        collector.handleTransition(new TrackedRegionsCollector.FactLhsTraverser(),
            TrackedRegionsCollector.ALL_VALUES_TRAVERSER, formula);
      }
      // A tracked region updated by plus or minus after a loop has finished is reported through
      // isIndexChangingInsideLoop.
      if (!isActive() &&
          _loopProcessed && _state.getDefaultTrackedSet().contains(lhsRegion)) {
        _indexIsChangedInsideLoop = true;
      }
    }

    // Every binary fact is also tried as a loop bound. checkLoopBound ignores anything that is not
    // a comparison.
    checkLoopBound(simulationState.getValue(lhsRegion), expression);
  }

  /**
   * At the first element of an active loop, the loop condition is rebuilt from the current operand
   * values. The assigned value serves as the truth value, which decides whether the comparison is
   * negated.
   */
  @Override
  public void regionAssignment(Region region, Value value, RegionAssignmentInfo info) {
    IControlFlowElement currentElement = _state.getSimulationContext().getCurrentElement()
        .getPathElement().getCfgElement();
    if (isActive() && _activeLoopDescriptor.isFirstLoopElement(currentElement)) {
      IExpression expression = _activeLoopDescriptor.getFirstConditionExpression();
      if (expression instanceof BinaryOperatorExpression) {
        BinaryOperatorExpression binaryOperatorExpression = (BinaryOperatorExpression)expression;
        ISimpleExpression[] operands = binaryOperatorExpression.getValues();
        BinaryExpression binaryExpression =
            BinaryExpression.create(binaryOperatorExpression.getBinaryOperator(),
                USimulationState.getValue(_state.getSimulationContext(), operands[0]),
                USimulationState.getValue(_state.getSimulationContext(), operands[1]));
        // create can return null, and in that case no bound is derived.
        if (binaryExpression != null) {
          checkLoopBound(value, binaryExpression);
        }
      }
    }
  }

  /**
   * Registers the clone before cloning its references, so that cycles leading back to this
   * analyser resolve to the clone. Fields that are not re-cloned keep the references copied by
   * super.clone.
   */
  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    LoopAnalyser clone = (LoopAnalyser)super.clone();
    clones.put(this, clone);
    clone._state = (BoundsCheckingRuleEnforcer.BoundsCheckingRuleState)UDeepCloning.getClone(clones, _state);
    if (_loopIteratorInterval != null) {
      clone._loopIteratorInterval =
          (UnknownValuesInterval)UDeepCloning.getClone(clones, _loopIteratorInterval);
    }
    return clone;
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////
  // Protected API
  // /////////////////////////////////////////////////////////////////////////////////////////////

  boolean isActive() {
    return _activeLoopDescriptor != null;
  }

  /**
   * True once a tracked region was changed by plus or minus after a loop was processed.
   */
  boolean isIndexChangingInsideLoop() {
    return _indexIsChangedInsideLoop;
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////
  // Private APIs
  // /////////////////////////////////////////////////////////////////////////////////////////////

  private void loopConditionFound(IIfStatement ifStatement) {
    // The control value is cast to a primitive constant, so this relies on the condition already
    // having been simulated to a constant.
    Value controlValue = USimulationStateReading.getValue((AbstractSimulationState)_state
        .getSimulationState(), (ISimpleExpression)ifStatement.getControlValue());
    _fromOutsideOfLoop = !((PrimitiveConstant)controlValue).isTrue();
    _isDoWhile = UControlFlowElement.isDoWhile(ifStatement);
    // Only the first loop condition that involves the index configures the analyser. Later ones
    // return after updating the flags above.
    if (_loopConditionProcessed) {
      return;
    }
    if (indexInConditionOrBody(ifStatement)) {
      // A loop becomes active only when its condition is true on this path and it was not reached
      // through a recorded jump to its else-branch.
      if (!_fromOutsideOfLoop && !enteredInLoopViaBreak(ifStatement)) {
        _activeLoopDescriptor = ifStatement.getLoopDescriptor();
        ILValue loopIteratorValue = _activeLoopDescriptor.getIterator();
        Value indexValue = _state.getIndexValue();
        if (loopIteratorValue != null && indexValue != null) {
          _loopIteratorRegion =
              USimulationState.getRegion(_state.getSimulationContext(), loopIteratorValue);
          Value iteratorValue = _state.getSimulationState().getValue(_loopIteratorRegion);
          // A separate interval is needed only when the iterator holds a value other than the
          // index. The interval starts from the range that the iterator's type permits by its
          // sign.
          if (iteratorValue != null && !indexValue.equalValue(iteratorValue)) {
            _loopIteratorInterval = new UnknownValuesInterval();
            _loopIteratorInterval.refine(
                UIntegerInterval.getAllowableValuesBySign(loopIteratorValue.getType()));
          }
        }
      }
      _loopConditionProcessed = true;
    }
    // Set for any loop condition, while _loopConditionProcessed is set only when the index takes
    // part.
    _loopProcessed = true;
  }

  private void jumpInFlowFound(IJumpInFlow element) {
    // Jumps are recorded only before a relevant loop is found, so the value always refers to the
    // earliest loop setup on the path.
    if (_loopConditionProcessed || isActive()) {
      return;
    }
    _loopEnteringPoint = element.getNextFlowElement();
  }

  /**
   * Applies a comparison fact as a bound on the loop index. It skips non-comparisons and paths
   * where the index is already known.
   */
  private void checkLoopBound(Value lhsValue, BinaryExpression expression) {
    Operator operator = expression.getOperator();
    if ((!UOperator.isInequalityOperator(operator) && !UOperator.isEqualityOperator(operator))
        || _state.isIndexKnown()) {
      return;
    }

    // If the fact's value is false, the comparison does not hold. For example, a false i < n is
    // applied as its negation.
    Boolean logicalMeaning =
        USimulationState.getLogicalValue(_state.getSimulationContext(), lhsValue);
    if (logicalMeaning != null && logicalMeaning == false) {
      operator = operator.negate();
    }

    LoopBoundFinder boundFinder = new LoopBoundFinder(expression, _state, operator, this);
    // A false result means that neither operand relates to the index yet, or that the interval is
    // in unknown-bounds mode. The finder then retries when the loop condition is left.
    if (!boundFinder.checkLoopBound()) {
      _state.getSimulationContext().addListener(boundFinder);
    }
  }

  private void checkNotEnteringLoopPath(IPathElement currentElement) {
    // stop analysing loops that are executed for the first time
    if (_fromOutsideOfLoop && isLoopEnteringElement(currentElement)) {
      // Stops the path as unsupported when it enters a loop after that loop's condition was found
      // false.
      _state.getRuleListener().getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.CANCEL_PATH_UNSUPPORTED);
    }
  }

  private boolean notInsideLoop(ISimulationContext context) {
    return !UControlFlowElement.isInsideLoop(context.getLoopFlags());
  }

  private UnknownValuesInterval getLoopIteratorInterval() {
    // Bounds go to the iterator interval when one exists, and otherwise directly to the index
    // interval.
    return _loopIteratorInterval != null ? _loopIteratorInterval : _state.getIndexInterval();
  }

  /**
   * Returns false only in unknown-bounds mode, which makes the caller defer to a LoopBoundFinder.
   * Every other path returns true, and the bound is then considered handled.
   */
  private boolean loopIndexBoundFound(Value bound, Operator operator) {
    // bound become valid just upon processing condition expression or assignment to loop iterator
    // during iteration over the body of the loop
    UnknownValuesInterval loopIndex = getLoopIteratorInterval();
    if (loopIndex.isUnknownBoundsMode()) {
      return false;
    }

    ISimulationContext context = _state.getSimulationContext();
    // Index expression is a plain variable inside an active loop.
    boolean isIndexExpressionDefined = isActive() && _state.getIndexExpression() instanceof ILValue;

    ISimpleExpression iterationIncrementExpression = null;
    NumericConstant iterationIncrementConstant = null;

    if (isIndexExpressionDefined) {
      // The step is read for the loop's own iterator so that the loop stride is known before
      // bounds are added.
      iterationIncrementExpression =
          _activeLoopDescriptor.getIterationExpression(_activeLoopDescriptor.getIterator());
      if (iterationIncrementExpression != null) {
        Value iterationIncrementValue = USimulationStateReading.getValue(
            context.getSimulationState(), iterationIncrementExpression);
        if (iterationIncrementValue instanceof NumericConstant) {
          iterationIncrementConstant = (NumericConstant)iterationIncrementValue;
        }
      }

      // Stop rule when loop with incremental step value greater than 1 met
      if (iterationIncrementConstant instanceof IntegerConstant &&
          ((IntegerConstant)iterationIncrementConstant).getValue().abs().compareTo(BigInteger.ONE) > 0) {
        // Clearing the tracked arrays stops further checks on this path. Returning true prevents a
        // deferred retry.
        _state.getArraysTrackedSet().clear();
        Logger.INSTANCE.debug("PR100838: Stop rule when loop with incremental step value greater than 1 met.");
        return true;
      }
      // The iteration expression is then re-read for the index expression, which determines
      // whether a != bound can be used below.
      iterationIncrementExpression =
          _activeLoopDescriptor.getIterationExpression((ILValue)_state.getIndexExpression());
    }

    // For an inequality, the operator alone decides the bound side and strictness. The interval is
    // then checked for emptiness.
    if (UOperator.isInequalityOperator(operator)) {
      loopIndexBoundFound(loopIndex, bound, (InequalityOperator)operator, context);

      checkConsistency(loopIndex);
    }
    else if (UOperator.isAnyOf(operator, UOperator.NOT_EQUAL) && isIndexExpressionDefined &&
        iterationIncrementExpression != null) {
      // For !=, the sign of the step gives the direction. With step +1, i != n makes n a strict
      // upper bound, and with step -1 it makes n a strict lower bound.
      if (iterationIncrementConstant != null) {
        int signum = iterationIncrementConstant.signum();
        if (signum != 0) {
          loopIndexBoundFound(loopIndex, bound, signum > 0, true, context);

          checkConsistency(loopIndex);
          return true;
        }
      }
      // When the step is zero or not a numeric constant, the bound is recorded only as an unknown
      // first limit.
      loopIndex.addFirstUnknown(bound, true, context);

      checkConsistency(loopIndex);
    }
    return true;
  }

  private void loopIndexBoundFound(UnknownValuesInterval loopIndex, Value bound,
      InequalityOperator inequalityOperator, ISimulationContext context) {
    // A less-type operator such as < or <= bounds the index from above, and strictness carries
    // over, so < n yields a strict upper bound n.
    loopIndexBoundFound(loopIndex, bound, inequalityOperator.isLessType(),
        inequalityOperator.isStrict(), context);
  }

  private void loopIndexBoundFound(UnknownValuesInterval loopIndex, Value bound,
      boolean upperBound, boolean strict, ISimulationContext context) {
    if (upperBound) {
      // isActive tells the interval whether the bound comes from an active loop.
      loopIndex.addHigh(bound, strict, context, isActive());
    }
    else {
      loopIndex.addLow(bound, strict, context, isActive());
    }
  }

  private static boolean isLoopEnteringElement(IPathElement currentElement) {
    return UControlFlowElement.checkFlag(currentElement.getCfgElement(), UCfeFlags.LOOP_ENTERING);
  }

  /**
   * Used when the index is the right operand, so that n > i is read as i < n. Equality operators
   * have no direction and are returned unchanged.
   */
  private static Operator invertInequalityOperator(Operator operator) {
    if (UOperator.isInequalityOperator(operator)) {
      return ((InequalityOperator)operator).invert();
    }
    else {
      return operator;
    }
  }

  private boolean enteredInLoopViaBreak(IIfStatement ifStatement) {
    // True when a jump recorded before the loop targets the loop's else-branch, meaning that the
    // condition was reached from that jump.
    return _loopEnteringPoint != null && _loopEnteringPoint.equals(ifStatement.getElseFlowElement());
  }

  private boolean indexInConditionOrBody(IIfStatement ifStatement) {
    LoopDescriptor descriptor = ifStatement.getLoopDescriptor();
    Collection<ILValue> indexLValues = UValue.getLValues(_state.getIndexExpression().getValues());
    // Searches the loop parts selected by the flag mask for any l-value of the index expression.
    return descriptor.getFirstValueOccuredInLoopParts(544L, indexLValues) != null;
  }

  /**
   * True when the operand is the index value, or, after a loop condition, when it is held by a
   * tracked region and shares a non-comparison binary fact with the index, such as index = j + 1.
   */
  private boolean isIndexOrChangedIndex(Value indexValue, Value operand) {
    if (operand.equalValue(indexValue)) {
      return true;
    }
    // Loop iterator could be dependent to the index value through dependencies.
    // One of the sign that loop index and iterator are dependent to each other is a tracked region.
    // So we should check whether there is a tracked region assigned to the value pointed by
    // operand.
    if (_loopConditionProcessed && (indexValue instanceof UnknownValue) &&
        (operand instanceof UnknownValue)) {
      SimulationState simulationState = _state.getSimulationState();
      Collection<Region> references = simulationState.getReferringRegions(operand);
      boolean atLeastOneContains = false;
      for (Region region : references) {
        if (_state.getDefaultTrackedSet().contains(region)) {
          atLeastOneContains = true;
        }
      }
      // Without a tracked region referring to the operand, no dependency is assumed.
      if (!atLeastOneContains) {
        return false;
      }
      Collection<IFact> facts = simulationState.getFacts((UnknownValue)indexValue);
      facts.retainAll(simulationState.getFacts((UnknownValue)operand));
      // Shared comparison facts only restrict the values, so only arithmetic facts count as a
      // link.
      for (IFact fact : facts) {
        if (fact instanceof BinaryExpressionFact) {
          Operator operator = ((BinaryExpressionFact)fact).getOperator();
          if (!UOperator.isEqualityOperator(operator) &&
              !UOperator.isInequalityOperator(operator)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static void checkConsistency(UnknownValuesInterval loopIndex) {
    // A null possible interval means that the collected bounds cannot all hold, and this is
    // reported as a values contradiction.
    if (loopIndex.getPossibleInterval() == null) {
      throw new ValuesContradictionException("Inconsistent index interval:", loopIndex.toString());
    }
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////
  // Inner class
  // /////////////////////////////////////////////////////////////////////////////////////////////

  private static final class LoopBoundFinder extends AbstractSimulationListener
      implements
        IDeepCloneable {

    /**
     * Comparison that is checked again later, once the loop condition region has been left.
     */
    private BinaryExpression _expression;
    private BoundsCheckingRuleEnforcer.BoundsCheckingRuleState _state;
    private final Operator _operator;
    private LoopAnalyser _loopAnalyser;

    LoopBoundFinder(BinaryExpression expression, BoundsCheckingRuleEnforcer.BoundsCheckingRuleState state,
        Operator operator, LoopAnalyser loopAnalyser) {
      _expression = expression;
      _state = state;
      _operator = operator;
      _loopAnalyser = loopAnalyser;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Override APIs
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void loopContextChanged(ISimulationContext context, IPathElement previous,
        IPathElement current, long previousLoopFlags, long currentLoopFlags) {
      // Leaving the loop condition region triggers one retry, and the finder then unregisters
      // itself whether or not a bound was found.
      if ((currentLoopFlags & UCfeFlags.LOOP_CONDITION) == 0L) {
        checkLoopBound();
        context.removeListener(this);
      }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Protected APIs
    // /////////////////////////////////////////////////////////////////////////////////////////////

    boolean checkLoopBound() {
      Operator operator = _operator;
      Value indexValue = _state.getIndexValue();
      Value operand;
      Value firstOperand = _expression.getFirstOperand();
      if (_loopAnalyser.isIndexOrChangedIndex(indexValue, firstOperand)) {
        operand = _expression.getSecondOperand();
      }
      else if (_loopAnalyser.isIndexOrChangedIndex(indexValue, _expression.getSecondOperand())) {
        operand = firstOperand;
        operator = invertInequalityOperator(operator);
      }
      else {
        return false;
      }
      return _loopAnalyser.loopIndexBoundFound(operand, operator);
    }

    /**
     * Registers itself in the clone map before cloning its state, analyser and expression, so that
     * shared references map to the same copies.
     */
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
      LoopBoundFinder clone = (LoopBoundFinder)super.clone();
      clones.put(this, clone);
      clone._state = (BoundsCheckingRuleEnforcer.BoundsCheckingRuleState)UDeepCloning.getClone(clones, _state);
      clone._loopAnalyser = (LoopAnalyser)UDeepCloning.getClone(clones, _loopAnalyser);
      clone._expression = (BinaryExpression)UDeepCloning.getClone(clones, _expression);
      return clone;
    }
  }

}
