/*
 * Finds tainted integer values that may overflow or underflow in arithmetic and reports them when
 * they reach a sink: a loop bound, a dereferenced pointer, an array index or an allocation size.
 * It keeps two tracked sets: the inherited tainted set at index 0, and at index 1 the regions that
 * may hold an overflown result, each with the descriptor of the operation that produced it. After
 * each element is simulated, postSimulation marks results of overflow-capable operations on
 * tainted operands. It then drops regions whose value has gained a bound in the matching
 * direction. Before each element is simulated, preSimulation reports operands in sink positions
 * that are in both sets. regionCopy carries the overflown mark and descriptor with a copied value.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.ValueOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.ReferredRegionsTrackedSet;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.security.Propagation;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataMatchersBundle;
import com.ellelia.flowanalysis.common.core.rules.security.TaintedDataRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.core.rules.util.URulesUtil;
import com.ellelia.flowanalysis.common.core.rules.util.UTracked;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueComplexConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.Messages;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.results.api.PathElementAnnotation;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The "Integer Overflow" rule implementation.
 * 
 */
public class IntegerOverflowForwardRuleEnforcer extends TaintedDataRuleEnforcer {
  /**
   * When true, each overflow-capable operation on tainted data is reported at once at the
   * operation with message pattern 2, and no region is marked overflown. It also turns off the
   * shift operators, changes which pointer results are skipped, and changes the point message.
   */
  private final boolean _bReportOverflowPoint;

  public IntegerOverflowForwardRuleEnforcer(TaintedDataMatchersBundle matchersBundle, ParameterizableMap parameters,
      IRuleDescriptor descriptor, boolean bReportOverflowPoint) {
    super(matchersBundle, parameters, descriptor);
    // The maps are static, so every construction puts the same keys again and replaces the earlier
    // descriptors with equivalent ones. Each descriptor pairs the directions to check with
    // per-operand values that are handed to URulesUtil.isChangingOperation.
    _OVERFLOW_OPERATORS.put(BinaryOperator.PLUS, new OverflowOperationDescriptor(_OVERFLOW, _TWO_ZEROS));
    _OVERFLOW_OPERATORS.put(BinaryOperator.PLUS_ASSIGN, new OverflowOperationDescriptor(_OVERFLOW, _TWO_ZEROS));
    _OVERFLOW_OPERATORS.put(BinaryOperator.MINUS, new OverflowOperationDescriptor(_UNDERFLOW, _TWO_ZEROS));
    _OVERFLOW_OPERATORS.put(BinaryOperator.MINUS_ASSIGN, new OverflowOperationDescriptor(_UNDERFLOW, _TWO_ZEROS));
    // Multiplication can leave the type range in both directions, so both flags are set, and its
    // per-operand values are one rather than zero.
    _OVERFLOW_OPERATORS.put(BinaryOperator.TIMES, new OverflowOperationDescriptor(_OVERFLOW | _UNDERFLOW,
        new Number[] { BigInteger.ONE, BigInteger.ONE }));
    _OVERFLOW_OPERATORS.put(BinaryOperator.TIMES_ASSIGN, new OverflowOperationDescriptor(_OVERFLOW | _UNDERFLOW,
        new Number[] { BigInteger.ONE, BigInteger.ONE }));
    _OVERFLOW_OPERATORS.put(UnaryOperator.PLUS, new OverflowOperationDescriptor(_OVERFLOW, _TWO_ZEROS));
    _OVERFLOW_OPERATORS.put(UnaryOperator.MINUS, new OverflowOperationDescriptor(_UNDERFLOW, _TWO_ZEROS));
    // Increment and decrement take one operand, so their arrays hold a single value.
    _OVERFLOW_OPERATORS.put(UnaryOperator.INCREMENT, new OverflowOperationDescriptor(_OVERFLOW, new Number[] { BigInteger.ZERO }));
    _OVERFLOW_OPERATORS.put(UnaryOperator.DECREMENT, new OverflowOperationDescriptor(_UNDERFLOW, new Number[] { BigInteger.ZERO }));

    // Shifts go into a separate map that findOverflowOperationDescriptor reads only when
    // _bReportOverflowPoint is false. Only the shift amount gets a value; the shifted operand's
    // entry is null.
    _SHIFT_OVERFLOW_OPERATORS.put(BinaryOperator.LEFT_SHIFT, new OverflowOperationDescriptor(_OVERFLOW, new Number[] { null,
        BigInteger.ZERO }));
    _SHIFT_OVERFLOW_OPERATORS.put(BinaryOperator.LEFT_SHIFT_ASSIGN, new OverflowOperationDescriptor(_OVERFLOW, new Number[] { null,
        BigInteger.ZERO }));

    _bReportOverflowPoint = bReportOverflowPoint;
  }

  @Override
  protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
    return new IntegerOverflowForwardRuleState(startingPath, trackedSetFactory);
  }

  @Override
  protected String[] getTrackedSetsKeys() {
    return TRACKED_SET_KEYS;
  }

  /**
   * Index 1 matches the "Overflown regions" key in TRACKED_SET_KEYS.
   * IntegerOverflowForwardRuleState.getOverflownTrackedSet reads index 1 and casts it, so this
   * index must keep producing that type.
   */
  @Override
  protected TrackedSet getTrackedSet(int i, Set<Region> initialSet, RuleState state) {
    if (i == 1) {
      return new IntegerOverflowForwardTrackedSet(initialSet, getPropagation(), (IntegerOverflowForwardRuleState) state);
    } else {
      return super.getTrackedSet(i, initialSet, state);
    }
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new IntegerOverflowForwardViolationDetector(state);
  }

  @Override
  protected IPresentationProvider createPresentationProvider(IViolation violation) {
    return new IntegerOverflowPresentationProvider(violation);
  }

  /**
   * Holds the path hooks that mark, unmark and report overflown regions. It reads both tracked
   * sets through the shared rule state.
   */
  private final class IntegerOverflowForwardViolationDetector extends SecurityViolationDetector {
    IntegerOverflowForwardViolationDetector(RuleState state) {
      super(state);
    }

    /**
     * After the base copy, the overflown mark follows the value. The target gets the source's
     * membership and descriptor only when the source is overflown and has a descriptor. Otherwise
     * the target is removed, so writing a clean value over an overflown region clears it.
     */
    @Override
    public void regionCopy(Region source, Region target) {
      super.regionCopy(source, target);

      IntegerOverflowForwardRuleState state = (IntegerOverflowForwardRuleState) getState();
      IntegerOverflowForwardTrackedSet overflownTrackedSet = state.getOverflownTrackedSet();
      OverflowOperationDescriptor descriptor = overflownTrackedSet.getDescriptor(source);
      if (overflownTrackedSet.contains(source) && (descriptor != null)) {
        overflownTrackedSet.copyForward(source, target);
        overflownTrackedSet.trackingCopied(source, target);
      } else {
        overflownTrackedSet.remove(target);
      }

      // A tainted field makes each structure that contains it tainted, through its field bindings.
      propagateFromFieldToStructure(target);
    }

    /**
     * Runs before the element is simulated, so sink operands are looked up in the state as it
     * stands before this element changes it.
     */
    @Override
    public boolean preSimulation(IPathElement element) {
      final IntegerOverflowForwardRuleState state = (IntegerOverflowForwardRuleState) getState();

      // report tracked, overflown values used as loop bounds, dereferenced pointers,
      // array indexes or allocation sizes
      final TrackedSet trackedSet = state.getDefaultTrackedSet();

      ILValueVisitor visitor = new ILValueVisitor() {
        @Override
        public void visit(ILValue lv) {
          Region region = USimulationStateReading.getRegion(state.getSimulationState(), lv);

          // A report needs the region in both sets, tainted and overflown. The message pattern is
          // index 1 for pointer-typed operands and index 0 for the rest.
          if (region != null && trackedSet.contains(region) && state.getOverflownTrackedSet().contains(region)) {
            String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[lv.getType().isPointer() ? 1 : 0], UExpressionDumper
                .getPresentationForExpression(getPath(), lv));

            state.getRuleListener().violate(region, IntegerOverflowForwardRuleEnforcer.this, sMessage);
          }
        }
      };

      visitLoopBounds(element, visitor);
      visitDereference(element, visitor);
      visitAllocation(element, visitor);

      return super.preSimulation(element);
    }

    @Override
    public void methodModelSimulation(MethodCallPathElement methodCallPathElement) {
      super.methodModelSimulation(methodCallPathElement);
      // Passes the overflown set to the inherited parameter-fragment handling after the method
      // model has been simulated.
      processParameterFragments(methodCallPathElement, ((IntegerOverflowForwardRuleState) getState()).getOverflownTrackedSet());
    }

    /**
     * When the base marks a plain point "N" and this element produced the path's first overflown
     * region, the point is shown as "!" with an info annotation instead.
     */
    @Override
    public PresentationInformation getPresentation() {
      PresentationInformation presentationInformation = super.getPresentation();

      if ("N".equals(presentationInformation.getPointDescription()) && ((IntegerOverflowForwardRuleState)getState())._overflowFoundHere) {
        return new PresentationInformation("!", getPresentationTrackedSet(), new PathElementAnnotation(getDescriptor()
            .getDefaultRuleAdditionalImportantPointMessage(), "info"));
      } else {
        return presentationInformation;
      }

    }

    /**
     * The order matters: the base simulation first, then marking new overflows, then dropping
     * regions whose values are now bounded in the state after this element.
     */
    @Override
    public void postSimulation(IPathElement element) {
      super.postSimulation(element);

      checkOverflowOperation(element);

      IntegerOverflowForwardRuleState state = (IntegerOverflowForwardRuleState) getState();
      IntegerOverflowForwardTrackedSet overflownTrackedSet = state.getOverflownTrackedSet();
      // With no overflown regions there is nothing to unmark.
      if (overflownTrackedSet.getContainer().size() == 0) {
        return;
      }

      PathSimulationState simulationState = state.getSimulationState();
      Set<Region> checkedRegions = new HashSet<Region>(overflownTrackedSet.getContainer().size());

      for (Region overflowedRegion : overflownTrackedSet.getContainer()) {
        Value overflowedValue = simulationState.getValue(overflowedRegion);
        OverflowOperationDescriptor descriptor = overflownTrackedSet.getDescriptor(overflowedRegion);
        // Only regions whose current value is an UnknownValue with a recorded descriptor can be
        // unmarked. Any other region stays overflown.
        if (!(overflowedValue instanceof UnknownValue) || (descriptor == null)) {
          continue;
        }

        UnknownValue unknownOverflowedValue = (UnknownValue) overflowedValue;

        // A value counts as checked if the inequalities graph bounds it in the descriptor's
        // direction. Failing that, each loop-dependency fact on it is tried, through its operand
        // and then, if that is also an UnknownValue, through its left-hand side.
        boolean isChecked = IntegerOverflowForwardRuleEnforcer.isValueChecked(unknownOverflowedValue, simulationState, descriptor);
        if (!isChecked) {
          // Iterate over facts associated with variable
          Collection<IFact> facts = simulationState.getFacts(unknownOverflowedValue);
          for (IFact fact : facts) {
            if (!(fact instanceof UnknownDependencyInLoop)) {
              continue;
            }

            UnknownDependencyInLoop unknownDependencyInLoop = (UnknownDependencyInLoop) fact;
            isChecked |= IntegerOverflowForwardRuleEnforcer.isValueChecked(unknownDependencyInLoop.getOperand(), simulationState, descriptor);
            if (!isChecked && (unknownDependencyInLoop.getLeftHandSide() instanceof UnknownValue)) {
              isChecked |= IntegerOverflowForwardRuleEnforcer.isValueChecked((UnknownValue)unknownDependencyInLoop.getLeftHandSide(), simulationState, descriptor);
            }

            if (isChecked) {
              break;
            }
          }
        }

        if (isChecked) {
          checkedRegions.add(overflowedRegion);
        }
      }

      // Removal happens after the loop rather than inside it, because it changes the container
      // that the loop iterates.
      for (Region checkedRegion : checkedRegions) {
        state.getOverflownTrackedSet().remove(checkedRegion);
      }
    }

    /**
     * The overflown regions are returned as the regions affected before the element, so the base
     * detector looks at them.
     */
    @Override
    protected Collection<Region> getPreAffectedRegions(RuleState state) {
      return ((IntegerOverflowForwardRuleState) getState()).getOverflownTrackedSet().getContainer();
    }

    /**
     * Only a simple assignment whose defining expression is an array initialisation qualifies.
     * Each dimension that is an lvalue is visited; constant dimensions are skipped.
     */
    private void visitAllocation(IPathElement element, final ILValueVisitor visitor) {
      if (!(element instanceof ISimpleAssignment)) {
        return;
      }

      IExpression expression = ((ISimpleAssignment)element).getDefiningExpression();
      if (!(expression instanceof ArrayInitExpression)) {
        return;
      }

      ISimpleExpression[] dimensions = ((ArrayInitExpression) expression).getValues();
      for (ISimpleExpression dimension : dimensions) {
        if (dimension instanceof ILValue) {
          visitor.visit((ILValue) dimension);
        }

      }
    }

    /**
     * Visits pointers being dereferenced and array bases and indexes, using
     * PointerDereferencesVisitor over every lvalue in the element.
     */
    private void visitDereference(IPathElement element, final ILValueVisitor visitor) {
      LValueTraverser.DEFAULT_INSTANCE.traverse(element, new PointerDereferencesVisitor(visitor));
    }

    /**
     * Only elements flagged LOOP_CONDITION that are simple assignments of a binary operator
     * expression qualify. For a condition like i < n, both i and n are visited if they are
     * lvalues.
     */
    private void visitLoopBounds(IPathElement element, final ILValueVisitor visitor) {
      if (!UCfeFlags.testFlag(element.getCfgElement(), UCfeFlags.LOOP_CONDITION)) {
        return;
      }

      if (!(element instanceof ISimpleAssignment)) {
        return;
      }

      IExpression expression = ((ISimpleAssignment) element).getDefiningExpression();
      if (!(expression instanceof BinaryOperatorExpression)) {
        return;
      }

      ISimpleExpression[] operands = expression.getValues();
      for (ISimpleExpression operand : operands) {
        if (operand instanceof ILValue) {
          visitor.visit((ILValue) operand);
        }
      }
    }

    /**
     * Recursion moves up through nested containers, for example from a.b.c to a.b and then to a.
     * It stops where trackedSet.add returns false because the container is already tracked.
     */
    private void propagateFromFieldToStructure(Region field) {
      IntegerOverflowForwardRuleState state = (IntegerOverflowForwardRuleState) getState();
      TrackedSet trackedSet = state.getDefaultTrackedSet();

      if (trackedSet.contains(field)) {
        SimulationState simulationState = state.getSimulationState();

        for (SubRegionBinding subRegionBinding : simulationState.getSubRegionBindings(field)) {
          if (subRegionBinding instanceof FieldBinding) {
            Region containerRegion = subRegionBinding.getContainingRegion();
            if (trackedSet.add(containerRegion)) {
              propagateFromFieldToStructure(containerRegion);
            }
          }
        }
      }
    }

    /**
     * Looks at definitions whose defining expression is a value operator listed in the descriptor
     * maps. For each defined variable that is tainted and could leave its type range, it either
     * reports at once or adds the variable's region to the overflown set with the descriptor.
     */
    private void checkOverflowOperation(IPathElement element) {
      IntegerOverflowForwardRuleState state = (IntegerOverflowForwardRuleState) getState();
      // Reset for every element, so getPresentation sees true only for the element that set it.
      state._overflowFoundHere = false;

      IControlFlowElement cfgElement = element.getCfgElement();

      if (!(cfgElement instanceof IDefinition)) {
        return;
      }

      IDefinition definition = (IDefinition) cfgElement;
      IExpression expression = definition.getDefiningExpression();
      if (!(expression instanceof ValueOperatorExpression)) {
        return;
      }

      ValueOperatorExpression valueExpression = (ValueOperatorExpression) expression;
      OverflowOperationDescriptor descriptor = findOverflowOperationDescriptor(valueExpression.getOperator());
      // Skipped when the operator has no descriptor, or when isChangingOperation, given the
      // descriptor's per-operand values, returns false.
      if ((descriptor == null) || !URulesUtil.isChangingOperation(state.getSimulationState(), valueExpression, descriptor.getNonChangingOperands())) {
        return;
      }

      ILValue[] definedVariables = definition.getDefinedVariables();
      for (ILValue definedVariable : definedVariables) {
        // Both tests are needed: the value must be able to break the type bounds, and the defined
        // variable must contain tainted data.
        if ((isOverflowPossible(definedVariable, state.getSimulationState(), descriptor)) && UTracked.containsTracked(definedVariable, state)) {
          Region region = USimulationStateReading.getRegion(state.getSimulationState(), definedVariable);
          if (region == null) {
            continue;
          }

          // For a pointer result, overflow-point mode always skips it. Otherwise it is skipped
          // unless a tainted non-pointer operand moves it.
          if (region instanceof ScalarRegion) {
            ScalarRegion scalarRegion = (ScalarRegion) region;
            IModelGeneralType generalType = scalarRegion.getType();
            if (generalType.isPointer() && (_bReportOverflowPoint || !isPointerMovedByTainted(valueExpression, definedVariable))) {
              continue;
            }
          }

          if (_bReportOverflowPoint) {
            String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[2], UExpressionDumper.getPresentationForExpression(getPath(),
                expression));

            state.getRuleListener().violate(region, IntegerOverflowForwardRuleEnforcer.this, sMessage);
          } else {
            // Set only when the overflown set was empty before this add, which marks the first
            // overflow on the path.
            if (state.getOverflownTrackedSet().isEmpty()) {
              state._overflowFoundHere = true;
            }
            state.getOverflownTrackedSet().add(region, descriptor);
          }
        }
      }
    }

    /**
     * Returns null for operators that appear in neither map. Shift operators are looked up only
     * when overflow points are not reported at once.
     */
    private OverflowOperationDescriptor findOverflowOperationDescriptor(Operator operator) {
      OverflowOperationDescriptor result = _OVERFLOW_OPERATORS.get(operator);

      if ((result == null) && !_bReportOverflowPoint) {
        result = _SHIFT_OVERFLOW_OPERATORS.get(operator);
      }

      return result;
    }

    /**
     * Returns true when some operand other than the defined variable is a non-constant,
     * non-pointer lvalue whose region is in the tainted set. For p = p + n with n tainted, the
     * result is true. If only p is tainted, the result is false.
     */
    private boolean isPointerMovedByTainted(ValueOperatorExpression valueExpression, ILValue definedVariable) {
      ISimpleExpression[] exprs = valueExpression.getValues();
      // The tainted regions are copied into a local HashSet before the operand lookups.
      Set<Region> noOperationTrackedSet = new HashSet<Region>();
      Region checkedValueRegion;
      Iterator<Region> iterator = getState().getDefaultTrackedSet().iterator();
      while (iterator.hasNext()) {
        noOperationTrackedSet.add(iterator.next());
      }

      for (int i = 0; i < exprs.length; i++) {
        if (!exprs[i].equals(definedVariable) && exprs[i] instanceof ILValue) {
          ILValue lValue = (ILValue) exprs[i];
          checkedValueRegion = USimulationState.getRegion(getState().getSimulationContext(),
              lValue);
          // Operands with no region are skipped rather than counted as tainted.
          if (checkedValueRegion == null) {
            continue;
          }
          if (!(lValue instanceof Constant) && noOperationTrackedSet.contains(checkedValueRegion)) {
            if(!lValue.getType().isPointer()) {
              return true;
            }
          }
        }
      }
      return false;
    }

    /**
     * Returns false only for a scalar region whose value cannot break the bound that matches the
     * descriptor's directions. Regions that are not scalar, including a null region, always give
     * true.
     */
    private boolean isOverflowPossible(ILValue ilValue, SimulationState simulationState, OverflowOperationDescriptor descriptor) {
      Region region = USimulationStateReading.getRegion(simulationState, ilValue);
      Value value = USimulationStateReading.getRegionValue(simulationState, region);

      if (region instanceof ScalarRegion) {
        IModelGeneralType type = ((ScalarRegion) region).getType();
        IntegerInterval typeInterval = UIntegerInterval.getAllowableValuesBySizeAndSign(type, type.getLanguageDialect().getSizeOfByte());
        ILValueConstraint constraint = null;
        // Multiplication checks low <= v <= high of the type interval. Addition and increment
        // check only v <= high. Subtraction and decrement check only v >= low.
        if (descriptor.isUnderflowPossible() && descriptor.isOverflowPossible()) {
          ILValueConstraint lowerBound = new LValueSimpleConstraint(LValueSimpleConstraint.SimpleConstraintType.GREATER_THAN_OR_EQUAL, typeInterval.getLow());
          ILValueConstraint upperBound = new LValueSimpleConstraint(LValueSimpleConstraint.SimpleConstraintType.LESS_THAN_OR_EQUAL, typeInterval.getHigh());
          constraint = new LValueComplexConstraint(LValueComplexConstraint.ComplexConstraintType.AND, lowerBound, upperBound);
        } else if (descriptor.isOverflowPossible()) {
          constraint = new LValueSimpleConstraint(LValueSimpleConstraint.SimpleConstraintType.LESS_THAN_OR_EQUAL, typeInterval.getHigh());
        } else if (descriptor.isUnderflowPossible()) {
          constraint = new LValueSimpleConstraint(LValueSimpleConstraint.SimpleConstraintType.GREATER_THAN_OR_EQUAL, typeInterval.getLow());
        }

        if ((constraint != null) && !ULValueConstraint.canConstraintBeBroken(getState(), value, constraint)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * A value is checked if the inequalities graph gives it an upper bound when overflow is
   * possible, or a lower bound when underflow is possible. For multiplication, either bound is
   * enough.
   */
  private static boolean isValueChecked(UnknownValue value, SimulationState simulationState, OverflowOperationDescriptor descriptor) {
    InequalitiesGraph inequalitiesGraph = simulationState.getInequalitiesGraph();
    boolean result = ((descriptor.isOverflowPossible() && (inequalitiesGraph.getLowestUpperBound(value) != null)) || (descriptor.isUnderflowPossible() && (inequalitiesGraph
        .getHighestLowerBound(value) != null)));

    // Failing a direct bound, the value also counts as checked if some BinaryExpressionFact on it
    // has a different UnknownValue left-hand side that is itself checked, tested recursively.
    if (!result) {
      Collection<IFact> facts = simulationState.getFacts(value);
      for (IFact fact : facts) {
        if (fact instanceof BinaryExpressionFact) {
          BinaryExpressionFact binaryExpressionFact = (BinaryExpressionFact) fact;
          Value lhs = binaryExpressionFact.getLeftHandSide();
          if (!lhs.equals(value) && lhs instanceof UnknownValue && isValueChecked((UnknownValue) lhs, simulationState, descriptor)) {
            result = true;
            break;
          }
        }
      }
    }

    return result;
  }

  /**
   * Operators whose results can overflow or underflow, mapped to their descriptors. Filled by the
   * constructor.
   */
  private static final Map<Operator, OverflowOperationDescriptor> _OVERFLOW_OPERATORS = new HashMap<Operator, OverflowOperationDescriptor>();

  /**
   * Left-shift operators, read only when overflow points are not reported at once.
   */
  private static final Map<Operator, OverflowOperationDescriptor> _SHIFT_OVERFLOW_OPERATORS = new HashMap<Operator, OverflowOperationDescriptor>();

  /**
   * Immutable pair: a bit mask of the directions in which the result can leave the type range, and
   * the per-operand values used to decide whether the operation changes its operand.
   */
  private static class OverflowOperationDescriptor {
    OverflowOperationDescriptor(int overflowTypes, Number[] nonChangingOperands) {
      _overflowTypes = overflowTypes;
      _nonChangingOperands = nonChangingOperands;
    }

    public final Number[] getNonChangingOperands() {
      return _nonChangingOperands;
    }

    public final boolean isOverflowPossible() {
      return (_overflowTypes & _OVERFLOW) != 0;
    }

    public final boolean isUnderflowPossible() {
      return (_overflowTypes & _UNDERFLOW) != 0;
    }

    private final int _overflowTypes;
    private final Number[] _nonChangingOperands;
  }

  /**
   * Bit flags for _overflowTypes. The two can be combined with |, as for multiplication.
   */
  private static final int _OVERFLOW = 1;

  private static final int _UNDERFLOW = 2;

  /**
   * Shared by the binary additive operators and the unary plus and minus. The array is shared and
   * must not be altered.
   */
  private static final Number[] _TWO_ZEROS = { BigInteger.ZERO, BigInteger.ZERO };

  /**
   * Wraps another visitor and forwards only sink operands: the pointer of a dereference, and the
   * array and lvalue index of an element access.
   */
  private static final class PointerDereferencesVisitor implements ILValueVisitor {
    private PointerDereferencesVisitor(ILValueVisitor visitor) {
      _visitor = visitor;
    }

    @Override
    public void visit(ILValue value) {
      if (value instanceof PointerDeref) {
        ILValue pointer = ((PointerDeref) value).getPointer();
        // Dereferences through the this reference are not forwarded.
        if (!(pointer instanceof ThisReference)) {
          _visitor.visit(pointer);
        }
      } else if (value instanceof ArrayElementAccess) {
        ArrayElementAccess arrayElementAccess = (ArrayElementAccess) value;
        _visitor.visit(arrayElementAccess.getArray());
        ITyped index = arrayElementAccess.getIndex();
        if (index instanceof ILValue) {
          _visitor.visit((ILValue) index);
        }
      }
    }

    private final ILValueVisitor _visitor;
  }

  /**
   * In overflow-point mode, the point message is the fixed possible-overflow text instead of the
   * inherited one.
   */
  private class IntegerOverflowPresentationProvider extends TaintedDataTwoPassesPresentationProvider {
    public IntegerOverflowPresentationProvider(IViolation violation) {
      super(violation);
    }

    @Override
    public String getPointMessage(IViolation violation) {
      if (_bReportOverflowPoint) {
        return Messages.INTEGER_OVERFLOW_POSSIBLE_POINT;
      }

      return super.getPointMessage(violation);
    }
  }

  /**
   * Rule state that gives typed access to the overflown set and carries the per-element
   * first-overflow flag.
   */
  private class IntegerOverflowForwardRuleState extends RuleState {
    public IntegerOverflowForwardRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
      super(path, trackedSetFactory);
    }

    public IntegerOverflowForwardTrackedSet getOverflownTrackedSet() {
      return (IntegerOverflowForwardTrackedSet) getTrackedSetsArrayList().get(1);
    }

    /**
     * True only between checkOverflowOperation and the next element's reset, and only when that
     * element produced the first overflown region.
     */
    public boolean _overflowFoundHere = false;
  }

  /**
   * Overflown-region set that keeps, for each member, the descriptor of the operation that
   * overflowed it. The map and the container are kept in step by add, remove and trackingCopied.
   */
  private class IntegerOverflowForwardTrackedSet extends ReferredRegionsTrackedSet {
    public IntegerOverflowForwardTrackedSet(Set<Region> initialSet, Propagation propagation, IntegerOverflowForwardRuleState state) {
      super(initialSet, propagation, state);
    }

    public OverflowOperationDescriptor getDescriptor(Region region) {
      return _modifiedRegions.get(region);
    }

    @Override
    public boolean remove(Region region) {
      if (super.remove(region)) {
        _modifiedRegions.remove(region);

        return true;
      }

      return false;
    }

    /**
     * The descriptor is stored only when the region is newly added, so adding it again keeps the
     * first descriptor.
     */
    public boolean add(Region region, OverflowOperationDescriptor descriptor) {
      if (super.add(region)) {
        _modifiedRegions.put(region, descriptor);
        return true;
      }

      return false;
    }

    /**
     * After the base copy, the source's descriptor, if any, is also given to the target.
     */
    @Override
    public void trackingCopied(Region source, Region target) {
      super.trackingCopied(source, target);

      OverflowOperationDescriptor d = _modifiedRegions.get(source);
      if (d != null) {
        _modifiedRegions.put(target, d);
      }
    }

    /**
     * Membership is read from the container directly rather than from the inherited lookup.
     */
    @Override
    public boolean contains(Region region) {
      return getContainer().contains(region);
    }

    private final Map<Region, OverflowOperationDescriptor> _modifiedRegions = new HashMap<Region, IntegerOverflowForwardRuleEnforcer.OverflowOperationDescriptor>();
  }

  /**
   * Keys in index order. The second key names the overflown set that getTrackedSet creates at
   * index 1.
   */
  private final static String[] TRACKED_SET_KEYS = new String[] { "Tracked variables", "Overflown regions" };
}
