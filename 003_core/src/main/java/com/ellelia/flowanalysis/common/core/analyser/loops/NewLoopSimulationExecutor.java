/*
 * Drives symbolic simulation of loops by forcing the outcome of each loop condition according to
 * which iteration is about to start, counted as the iterations already done plus one.
 * getLoopSimulator swaps the ordinary assignment simulator for loop-condition inequality and !=
 * expressions. simulate and preSimulate act on the loop header's control value and on entry to the
 * condition. On the nth iteration (2 by default), values updated in the body are widened to
 * bounded unknowns. Once the iteration number passes n, the condition is forced false and
 * step-updated counters are pinned against the bound. All effects go into the context's shared
 * simulation state; handlePatternRepetition stops paths that keep repeating past the limit.
 */
package com.ellelia.flowanalysis.common.core.analyser.loops;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValueChange;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.collections.DecreaseCollectionSizeProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.collections.IncreaseCollectionSizeProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.UnaryExpressionProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FactDeclarationSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.LogicalValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.USimulationModel;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.ULanguage;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Executes symbolic execution for loops.
 * <p>
 * This is a default implementation of {@link ILoopExecutor}. <br>
 * Main method responsible for interaction with executor is
 * {@link #getLoopSimulator(ISimulationContext, IExpression, IAssignmentSimulator)}.
 * <p>
 * Loop conditions are simulated in the following way:
 * <ol>
 * <li>If iteration number is smaller then max number, then the non-loop simulator is used
 * (unless entering the first iteration is obligatory, in which case the condition is satisfied).</li>
 * <li>If iteration number equals max number then condition is satisfied (then branch will be run
 * with path).</li>
 * <li>If iteration number is bigger then max number then condition is unsatisfied (else branch will
 * be run with path or following element if else branch is missing).</li>
 * </ol>
 */
public class NewLoopSimulationExecutor implements ILoopExecutor
{
  /**
   * Shared stateless instance; the constructor is protected, so other instances come only from
   * subclasses that override the iteration rules.
   */
  public static final NewLoopSimulationExecutor INSTANCE = new NewLoopSimulationExecutor();

  /**
   * Iteration number that triggers widening: with 2, iteration 1 is simulated normally, iteration
   * 2 forces entry and widens loop-updated values, and iteration 3 onward forces the exit branch.
   */
  private static final int MAX_ITERATION = 2;

  /**
   * No per-instance state exists, so nothing needs initialising; every method reads and writes
   * only the context passed in.
   */
  protected NewLoopSimulationExecutor()
  {
    // intentionally left empty
  }

  /**
   * Returns the max iteration number used by {@link #compareToNthIteration(int, LoopDescriptor)}. <br>
   * <b>Caution:</b> override {@link #compareToNthIteration(int, LoopDescriptor)} instead of this
   * method.
   */
  protected int getMaxIteration()
  {
    return MAX_ITERATION;
  }

  /**
   * @return how does iteration number should relate to {@link #getMaxIteration() max iteration}
   */
  protected int compareToNthIteration(int comingLoopIteration, LoopDescriptor descriptor)
  {
    // Sign convention used by every caller: negative before the nth iteration, zero at it,
    // positive after it. For example, coming iteration 3 against the default 2 gives 1, which
    // selects the exit handling.
    return Integer.compare(comingLoopIteration, getMaxIteration());
  }

  /**
   * Only expressions accepted by shouldSimulateLoopConditionExpression are intercepted. The
   * obligatory-first-entry check runs before the nth comparison, so iteration 1 takes that branch
   * even when a subclass makes 1 the nth iteration. Iterations below n that are not an obligatory
   * first entry fall through to the unchanged nonLoopSimulator.
   */
  @Override
  public IAssignmentSimulator getLoopSimulator(ISimulationContext context, IExpression expression,
                                               IAssignmentSimulator nonLoopSimulator)
  {
    // The descriptor is null when the current element is not part of any loop; that case also
    // returns the nonLoopSimulator unchanged.
    LoopDescriptor descriptor = context.getCurrentElement().getPathElement().getCfgElement().getLoopDescriptor();
    if (descriptor != null && shouldSimulateLoopConditionExpression(expression, descriptor))
    {
      // Iteration numbers are 1-based: zero completed iterations means iteration 1 is about to
      // start.
      int comingLoopIteration = getLoopIterationWhichIsAboutToStart(context, descriptor);

      if (comingLoopIteration == 1 && FAGlobalProperties.INSTANCE.isEnteringIntoLoopObligatory())
      {
        return handleFirstLoopEnter(context, expression, nonLoopSimulator);
      }
      else if (compareToNthIteration(comingLoopIteration, descriptor) == 0)
      {
        return handleNthLoopEnter(context, expression, nonLoopSimulator, descriptor);
      }
      else if (compareToNthIteration(comingLoopIteration, descriptor) > 0)
      {
        return handleNthPlus1LoopEnter(context, expression, nonLoopSimulator, descriptor);
      }
    }
    // Reached for elements outside loops, for expressions that are not an intercepted condition,
    // and for iterations before the nth one.
    return nonLoopSimulator;
  }

  /**
   * Scans the loop-condition elements for a definition whose defining expression equals the given
   * one and decides on the first match: true only for an InequalityOperator or !=, so == or
   * logical operators return false. It also returns false when no definition in the condition
   * matches.
   */
  private boolean shouldSimulateLoopConditionExpression(IExpression expression,
                                                        LoopDescriptor descriptor)
  {
    for (IControlFlowElement element : descriptor.getLoopConditionIterable())
    {
      if (element instanceof IDefinition)
      {
        IDefinition definition = (IDefinition)element;
        IExpression definingExpression = definition.getDefiningExpression();
        if (definingExpression instanceof BinaryOperatorExpression
            && definingExpression.equals(expression))
        {
          BinaryOperator operator =
            ((BinaryOperatorExpression)expression).getBinaryOperator();
          return (operator instanceof InequalityOperator
                  || UOperator.isAnyOf(operator, UOperator.NOT_EQUAL));
        }
      }
    }
    return false;
  }

  @Override
  public void preSimulate(ISimulationContext context)
  {
    // The current and previous path positions are both needed: the previous one tells whether the
    // path has just moved from a do-while header into its body.
    IControlFlowElement current = context.getCurrentElement().getPathElement().getCfgElement();
    IFlowPathElementPointer prev = context.getCurrentElement().getPrevious();
    // At the very start of a path there is no previous element, so no loop transition can be
    // happening.
    if (prev == null)
      return;
    LoopDescriptor descriptor = current.getLoopDescriptor();
    if (descriptor == null)
      return;

    // Computed once here and reused by both the widening check and the do-while check below.
    int comingLoopIteration = getLoopIterationWhichIsAboutToStart(context, descriptor);


    // Widens loop-updated values at the nth iteration when the path reaches the first
    // loop-condition element, the element is not a method exit, and the control value is not known
    // false. The final allMatch requires that no single definition in the condition is an
    // expression getLoopSimulator would intercept, because for those handleNthLoopEnter widens
    // instead, and widening must happen only once per iteration.
    if (!(context.getCurrentElement().getPathElement() instanceof MethodExit) &&
        descriptor.getLoopConditionIterable().size() > 0 &&
        current.equals(descriptor.getLoopConditionIterable().iterator().next()) &&
        !UConstant
          .isFalse(USimulationStateReading.getValue((AbstractSimulationState)context.getSimulationState(),
                                                    descriptor.getControlValue())) &&
        compareToNthIteration(comingLoopIteration, descriptor) == 0 &&
        descriptor.getLoopConditionIterable().stream()
                  .allMatch(elem -> !(elem instanceof ISingleDefinition) || !shouldSimulateLoopConditionExpression(
                    ((ISingleDefinition)elem).getDefiningExpression(), descriptor)))
    {
        makeValuesUpdateForNthIteration(context, descriptor);
    }

    // For a do-while, the path goes from the header back into its then-branch; this check fires
    // only on that transition and only when the coming iteration is exactly 3.
    IIfStatement ifStatement = descriptor.getLoopHeader();
    if (UControlFlowElement.isDoWhile(ifStatement) && ifStatement.equals(prev.getPathElement())
        && ifStatement.getThenFlowElement().equals(current) && comingLoopIteration == 3)
    {
      handleNthLoopEnter(context, ifStatement.getControlValue(), descriptor);
    }
  }

  /**
   * Acts only when the current path element is the loop header itself; for every other element in
   * a loop it does nothing.
   */
  @Override
  public void simulate(ISimulationContext context)
  {
    IPathElement element = context.getCurrentElement().getPathElement();
    LoopDescriptor descriptor = element.getCfgElement().getLoopDescriptor();
    if (descriptor == null)
      return;

    IIfStatement ifStatement = descriptor.getLoopHeader();
    if (ifStatement.equals(element))
    {
      // Same three-way choice as getLoopSimulator, applied to the header's control value: forced
      // true on obligatory first entry, true on the nth iteration, false afterwards. The
      // control-value variants used here do not widen loop-updated values themselves.
      int comingLoopIteration = getLoopIterationWhichIsAboutToStart(context, descriptor);
      if (comingLoopIteration == 1 && FAGlobalProperties.INSTANCE.isEnteringIntoLoopObligatory())
      {
        handleFirstLoopEnter(context, ifStatement.getControlValue());
      }
      else if (compareToNthIteration(comingLoopIteration, descriptor) == 0)
      {
        handleNthLoopEnter(context, ifStatement.getControlValue(), descriptor);
      }
      else if (compareToNthIteration(comingLoopIteration, descriptor) > 0)
      {
        handleNthPlus1LoopEnter(context, ifStatement.getControlValue());
      }
    }
  }

  /**
   * Example: with 1 completed iteration recorded by ULoops, this returns 2, which equals the
   * default maximum.
   */
  protected static int getLoopIterationWhichIsAboutToStart(ISimulationContext context,
                                                           LoopDescriptor descriptor)
  {
    int alreadyDoneIterations = ULoops.getAlreadyDoneIterations(context, descriptor);
    return alreadyDoneIterations + 1;
  }

  /**
   * Builds the negation of an inequality by toggling strictness and then calling invert(). For
   * example, "<" first becomes "<="; if invert() swaps the direction, the result is ">=", which is
   * exactly not(a < b).
   */
  private InequalityOperator invert(InequalityOperator inequalityOperator)
  {
    if (inequalityOperator.isStrict())
    {
      inequalityOperator = inequalityOperator.getNotStrict();
    }
    else
    {
      inequalityOperator = inequalityOperator.getStrict();
    }
    return inequalityOperator.invert();
  }

  /**
   * Records in the state that the binary condition evaluates to the given boolean. Both operands
   * are first resolved through getExpression, so a temporary produced by a cast is replaced by its
   * source before its value is read.
   */
  private void setExpressionValue(ISimulationContext context,
                                  BinaryOperatorExpression expression, boolean value)
  {
    Operator operator = expression.getOperator();
    Value value0 = USimulationState
      .getValue(context, getExpression(context, expression.getValues()[0]));
    Value value1 = USimulationState
      .getValue(context, getExpression(context, expression.getValues()[1]));

    // For inequalities the operator, or its negation when value is false, is asserted between the
    // two operand values.
    if (operator instanceof InequalityOperator)
    {
      InequalityOperator inequalityOperator = (InequalityOperator)operator;
      if (!value)
      {
        inequalityOperator = invert(inequalityOperator);
      }

      context.getSimulationState().assertInequality(context, value0, value1, inequalityOperator);
    }
    else if (UOperator.isAnyOf(operator, UOperator.NOT_EQUAL))
    {
      if (value0 instanceof UnknownValue)
      {
        if (value)
        {
          context.getSimulationState()
                 .assertNotEquality(context, (UnknownValue)value0, value1);
        }
        else
        {
          Modifications.apply(context, new ValueChange((UnknownValue)value0, value1));
        }
      }
      else if (value1 instanceof UnknownValue)
      {
        if (value)
        {
          context.getSimulationState()
                 .assertNotEquality(context, (UnknownValue)value1, value0);
        }
        else
        {
          Modifications.apply(context, new ValueChange((UnknownValue)value1, value0));
        }
      }
    }
  }

  /**
   * Forces entry into the loop on iteration 1. Only a FactDeclarationSimulator is rewritten; any
   * other simulator is returned as is. The expression is known to be a BinaryOperatorExpression
   * because shouldSimulateLoopConditionExpression accepted it.
   */
  private IAssignmentSimulator handleFirstLoopEnter(ISimulationContext context,
                                                    IExpression expression,
                                                    IAssignmentSimulator nonLoopSimulator)
  {
    if (!(nonLoopSimulator instanceof FactDeclarationSimulator))
    {
      return nonLoopSimulator;
    }

    FactDeclarationSimulator factDeclarationSimulator
      = (FactDeclarationSimulator)nonLoopSimulator;
    // The cast assumes the fact built for an inequality or != condition is a BinaryExpressionFact.
    BinaryExpressionFact fact
      = (BinaryExpressionFact)factDeclarationSimulator.getFormula();

    // The value held for the fact's left-hand side is dropped before the true outcome is asserted
    // and a true-assigning simulator is returned in its place.
    SimulationState.removeValue(fact.getLeftHandSide(), context);

    setExpressionValue(context, (BinaryOperatorExpression)expression, true);

    return LogicalValueAssignmentSimulator.getInstance(true);
  }

  /**
   * Header variant of forced first entry: only an unknown value held by an lvalue control is
   * replaced by the logical true of the control's type; known values are left as they are.
   */
  private void handleFirstLoopEnter(ISimulationContext context, ISimpleExpression controlValue)
  {
    PathSimulationState state = context.getSimulationState();
    Value value = USimulationStateReading.getValue(state, controlValue);
    if (value instanceof UnknownValue && controlValue instanceof ILValue)
    {
      Modifications.apply(context, new ValueChange((UnknownValue)value,
                                                            UConstant.getLogicalConstant(((ILValue)controlValue).getType(),
                                                                                 true)));
    }
  }

  /**
   * Reads an assignment step as an int. It returns null when the expression is itself updated
   * inside the loop, because its value then changes between iterations, or when the value is not a
   * Constant carrying a BigInteger. intValue keeps only the low 32 bits.
   */
  private Integer getIntValue(PathSimulationState state, ISimpleExpression expression,
                              Set<ILValue> loopUpdateLeftValues)
  {
    if (loopUpdateLeftValues.contains(expression))
    {
      return null;
    }
    Value val = USimulationStateReading.getValue(state, expression);
    if (val instanceof Constant)
    {
      Constant constant = (Constant)val;
      Object value = constant.getValueObject();
      if (value instanceof BigInteger)
      {
        return ((BigInteger)value).intValue();
      }
    }
    return null;
  }

  /**
   * Derives the per-iteration step of a loop update. It returns c for x = x + c, x = c + x or x +=
   * c, and -c for x = x - c or x -= c; increments and decrements are first rewritten into that
   * binary form. It returns null for c - x, for other operators, for non-binary expressions, or
   * when c is not a usable constant. Example: i += 3 with 3 constant gives 3.
   */
  private Integer getAdded(ISimulationContext context, ISimpleAssignment assignment,
                           Set<ILValue> loopUpdateLeftValues)
  {
    ILValue definedVariable = assignment.getDefinedVariable();
    IExpression definingExpression = assignment.getDefiningExpression();
    if (definingExpression instanceof UnaryOperatorExpression)
    {
      UnaryOperatorExpression unaryExpression
        = (UnaryOperatorExpression)definingExpression;
      definingExpression
        = UnaryExpressionProcessor.getBinaryExpressionFromIncrementDecrement(context,
                                                                             unaryExpression
                                                                               .getValues()[0],
                                                                             unaryExpression
                                                                               .getOperator());
    }

    if (definingExpression instanceof BinaryOperatorExpression)
    {
      BinaryOperatorExpression binaryExpression
        = (BinaryOperatorExpression)definingExpression;
      BinaryOperator operator = binaryExpression.getBinaryOperator();
      ISimpleExpression[] aValues = binaryExpression.getValues();

      // At most one of these two operands is set; both stay null when the defined variable is not
      // an operand in the expected position.
      ISimpleExpression addedValue = null;
      ISimpleExpression subtractedValue = null;

      if (BinaryOperator.PLUS.equals(operator) || BinaryOperator.PLUS_ASSIGN.equals(operator))
      {
        if (definedVariable.equals(aValues[0]))
        {
          addedValue = aValues[1];
        }
        else if (definedVariable.equals(aValues[1]))
        {
          addedValue = aValues[0];
        }
      }
      else if (BinaryOperator.MINUS.equals(operator) || BinaryOperator.MINUS_ASSIGN.equals(operator))
      {
        if (definedVariable.equals(aValues[0]))
        {
          subtractedValue = aValues[1];
        }
      }

      // The added operand is tried first; only if it yields no int is the subtracted operand read
      // and negated, so i -= 2 gives -2.
      Integer value = getIntValue(context.getSimulationState(), addedValue, loopUpdateLeftValues);
      if (value == null)
      {
        value
          = getIntValue(context.getSimulationState(), subtractedValue, loopUpdateLeftValues);
        if (value != null)
        {
          value = value * -1;
        }
      }
      return value;
    }
    return null;
  }

  /**
   * Returns the current value of a plain right-hand side (a variable or constant) and null for
   * anything compound. The callers use this to recognise updates that reset a variable to one
   * fixed value rather than stepping it.
   */
  private Value getAssigned(ISimulationContext context, ISimpleAssignment assignment)
  {
    IExpression definingExpression = assignment.getDefiningExpression();
    Value value = null;
    if (definingExpression instanceof ISimpleExpression)
    {
      value = USimulationStateReading.getValue(context.getSimulationState(),
                                               (ISimpleExpression)definingExpression);
    }
    return value;
  }

  /**
   * An unknown current value is substituted through Modifications, which changes every occurrence
   * of that unknown. A known value is overwritten in the lvalue's region instead; a non-lvalue
   * holding a known value is left unchanged.
   */
  private void applyValueChange(ISimulationContext context, ISimpleExpression expression,
                                Value newValue)
  {
    Region region = null;
    if (expression instanceof ILValue)
    {
      region = USimulationStateReading.getRegion(context.getSimulationState(), (ILValue)expression);
    }
    Value value = USimulationStateReading.getValue(context.getSimulationState(), expression);
    if (value instanceof UnknownValue)
    {
      Modifications.apply(context, new ValueChange((UnknownValue)value, newValue));
    }
    else if (region != null)
    {
      context.getSimulationState().setValue(region, newValue, context);
    }
  }

  /**
   * Scalar regions get an unknown of their declared type; other regions get an untyped unknown.
   */
  private UnknownValue getUnknownValue(ISimulationContext context, Region region)
  {
    if (!(region instanceof ScalarRegion))
    {
      return context.getSimulationState().createUnknownValue();
    }

    return USimulationState.createValueWithType(context, ((ScalarRegion)region).getType());
  }

  /**
   * Used when a loop update cannot be summarised: the region forgets its value entirely, and the
   * listener is informed so it can report the loss of precision.
   */
  private void assignUnknownValueNthIteration(ISimulationContext context, Region region)
  {
    context.getSimulationState().setValue(region, getUnknownValue(context, region), context);
    context.getListener().unknownValueAssignedInNthLoopIteration(region);
  }

  /**
   * Widens an increasing variable: a fresh unknown u replaces the value, and u >= the previous
   * value is asserted. When the previous value is unknown, u is linked to it as a loop dependency.
   */
  private void updateValuesAddedNthIteration(ISimulationContext context, Integer added, Region region, Value value, Boolean oneAdd)
  {
    UnknownValue unknownValue = getUnknownValue(context, region);
    context.getSimulationState().setValue(region, unknownValue);
    context.getSimulationState().assertInequality(context, unknownValue, value,
                                                  InequalityOperator.GREATER_THAN_OR_EQUAL);

    if (value instanceof UnknownValue)
    {
      context.getSimulationState().createUnknownDependencyInLoop(unknownValue,
                                                                 (UnknownValue)value);
    }
    // With a single step assignment of more than 1 and a known integer start, u keeps the start's
    // residue. Example: start 7 and step 3 give the fact 1 == u % 3. For start -5 and step 3,
    // Java's % yields -2, which is shifted to 1.
    if (oneAdd && added > 1)
    {
      if (value instanceof IntegerConstant)
      {
        int modVal = ((IntegerConstant)value).getNumber().intValue() % added;
        if (modVal < 0)
        {
          modVal += added;
        }

        IModelGeneralType intType = ULanguage.getInt(context.getLanguageDialect());
        IntegerConstant modValConstant
          = IntegerConstant.get(intType, BigInteger.valueOf(modVal));
        IntegerConstant addedConstant
          = IntegerConstant.get(intType, BigInteger.valueOf(added));

        BinaryExpression expression
          = new BinaryExpression(BinaryOperator.REMAINDER, unknownValue, addedConstant);

        BinaryExpressionFact fact = new BinaryExpressionFact(modValConstant, expression);
        context.getSimulationState().registerNewFact(fact);
      }
    }
  }

  /**
   * Mirror of the increasing case for decreasing variables: the fresh unknown is asserted to be <=
   * the previous value, and the same residue fact is added for a single step greater than 1.
   */
  private void updateValuesSubtractedNthIteration(ISimulationContext context, Integer subtracted, Region region, Value value, Boolean oneAdd)
  {
    UnknownValue unknownValue = getUnknownValue(context, region);
    context.getSimulationState().setValue(region, unknownValue);
    context.getSimulationState().assertInequality(context, unknownValue, value,
                                                  InequalityOperator.LESS_THAN_OR_EQUAL);

    if (value instanceof UnknownValue)
    {
      context.getSimulationState().createUnknownDependencyInLoop(unknownValue,
                                                                 (UnknownValue)value);
    }

    if (oneAdd && subtracted > 1)
    {
      if (value instanceof IntegerConstant)
      {
        int modVal = ((IntegerConstant)value).getNumber().intValue() % subtracted;
        if (modVal < 0)
        {
          modVal += subtracted;
        }

        IModelGeneralType intType = ULanguage.getInt(context.getLanguageDialect());
        IntegerConstant modValConstant
          = IntegerConstant.get(intType, BigInteger.valueOf(modVal));
        IntegerConstant subtractedConstant
          = IntegerConstant.get(intType, BigInteger.valueOf(subtracted));

        BinaryExpression expression
          = new BinaryExpression(BinaryOperator.REMAINDER, unknownValue, subtractedConstant);

        BinaryExpressionFact fact = new BinaryExpressionFact(modValConstant, expression);
        context.getSimulationState().registerNewFact(fact);
      }
    }
  }

  /**
   * For an array element whose region or value cannot be read, the listener is told which array
   * region was written in the loop. The element itself gets no value here.
   */
  private void tryInitializeUnknownArrayRegion(ISimulationContext context, ILValue lValue)
  {
    if (!(lValue instanceof ArrayElementAccess))
    {
      return;
    }
    ILValue array = ((ArrayElementAccess)lValue).getArray();
    Region region
      = USimulationStateReading.getRegion(context.getSimulationState(), array);
    if (region == null)
    {
      return;
    }
    // The element access yields a reference region; following it gives the array's own region, and
    // only an ArrayRegion is reported.
    Region arrayRegion = USimulationStateReading.getReferenceTarget(context.getSimulationState(), region);
    if (arrayRegion instanceof ArrayRegion)
    {
      context.getListener()
             .unknownArrayIndexAssignedInLoop((ArrayRegion)arrayRegion);
    }
  }

  /**
   * Widens every variable updated in the loop body before the nth iteration runs. Every update of
   * a variable must be a simple assignment that either steps it or sets it to one repeated value.
   * Mixed, unreadable or conflicting updates make the variable a fresh unknown. Pure steps in one
   * direction lead to a bounded unknown. A constant assignment equal to the current value leaves
   * the state untouched.
   */
  private void makeValuesUpdateForNthIteration(ISimulationContext context, LoopDescriptor loopDescriptor)
  {
    Iterator<Map.Entry<ILValue, Set<IControlFlowElement>>> iter
      = loopDescriptor.getLoopUpdateElements().entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry<ILValue, Set<IControlFlowElement>> entry
        = iter.next();
      ILValue lValue = entry.getKey();

      Value value = USimulationStateReading.getValue(context.getSimulationState(), lValue);
      Region region
        = USimulationStateReading.getRegion(context.getSimulationState(), lValue);
      if (region != null && value != null)
      {
        // Both hold magnitudes: steps are summed, so i += 1 and i += 2 in two branches give added
        // = 3.
        Integer added = 0;
        Integer subtracted = 0;
        // Stays null with no steps, becomes true at the first step and false at any later one, so
        // true means exactly one step assignment.
        Boolean oneAdd = null;
        Value assigned = null;

        boolean bKnownState = true;

        for (IControlFlowElement element : entry.getValue())
        {
          if (!(element instanceof ISimpleAssignment))
          {
            bKnownState = false;
            break;
          }

          ISimpleAssignment assignment = (ISimpleAssignment)element;
          Integer newAdded = getAdded(context, assignment,
                                      loopDescriptor.getLoopUpdateElements().keySet());
          Value newAssigned = getAssigned(context, assignment);

          if (newAdded == null && newAssigned == null)
          {
            bKnownState = false;
            break;
          }

          if (newAssigned == null)
          {
            if (newAdded >= 0)
            {
              added += newAdded;
              oneAdd = (oneAdd == null);
            }
            else
            {
              // newAdded is negative here, so subtracting it adds its magnitude; i -= 2 adds 2 to
              // subtracted.
              subtracted -= newAdded;
              oneAdd = (oneAdd == null);
            }
          }
          else
          {
            // Two different fixed values, such as x = 0 in one branch and x = 1 in another, cannot
            // be summarised as one value.
            if (assigned != null && !assigned.equalValue(newAssigned))
            {
              bKnownState = false;
              break;
            }
            assigned = newAssigned;
          }
        }
        // Steps in both directions, or steps mixed with fixed assignments, give no monotone bound,
        // so the variable becomes unknown.
        if (added > 0 && subtracted > 0)
          bKnownState = false;
        if (assigned != null && (added > 0 || subtracted > 0))
          bKnownState = false;
        // A fixed assignment that differs from the current value would change it in the next
        // iteration, so only the equal case keeps the present value.
        if (assigned != null && !assigned.equalValue(value))
          bKnownState = false;
        if (!bKnownState)
        {
          assignUnknownValueNthIteration(context, region);
        }
        else if(added > 0)
        {
          updateValuesAddedNthIteration(context, added, region, value, oneAdd);
        }
        else if(subtracted > 0)
        {
          updateValuesSubtractedNthIteration(context, subtracted, region, value, oneAdd);
        }
      }
      else
      {
        // Update targets without a readable region or value, such as array elements, go this way
        // instead.
        tryInitializeUnknownArrayRegion(context, lValue);
      }
    }
    // Collection sizes are widened after the variables, on every call.
    applyCollectionChanges(context, loopDescriptor);
  }

  /**
   * Pins an increasing counter after the loop exits; the negated condition has already been
   * asserted. With a step of 1 and a strict "<", the counter equals the bound. Otherwise the
   * candidate is bound + step. Example: i <= 10 with step 1 sets i to 11; i < 10 with step 3
   * asserts i < 13 alongside the earlier i >= 10.
   */
  private void updateValuesAddedAfterLeavingLoop(Integer added, ISimulationContext context,
                                                 ILValue lValue, ISimpleExpression expression0,
                                                 ISimpleExpression expression1, Value value0,
                                                 Value value1, InequalityOperator inequalityOperator)
  {
    IModelGeneralType intType = ULanguage.getInt(context.getLanguageDialect());
    IntegerConstant addedConstant
      = IntegerConstant.get(intType, BigInteger.valueOf(added));

    boolean bCanAssign = added.intValue() == 1;

    // The counter is the left operand of a less-type comparison, as in i < n.
    if (lValue.equals(expression0) && inequalityOperator.isLessType())
    {
      if (bCanAssign && inequalityOperator.isStrict())
      {
        applyValueChange(context, expression0, value1);
        return;
      }
      Value newValue = null;
      if (value1 instanceof NumericConstant)
      {
        newValue
          = ((NumericConstant)value1).add(addedConstant);
        // A constant sum smaller than the bound means the addition wrapped around, so no candidate
        // value is used.
        if (newValue instanceof IntegerConstant && value1 instanceof IntegerConstant && ((IntegerConstant)newValue).getValue()
                                                                                                                   .compareTo(((IntegerConstant)value1).getValue())
                                                                                        == -1)
          newValue = null;
      }
      else if (value1 instanceof UnknownValue)
      {
        // For an unknown bound a fresh unknown is created with the fact newValue = bound + step.
        newValue = context.getSimulationState().createUnknownValue();
        BinaryExpression binaryExpression
          = new BinaryExpression(BinaryOperator.PLUS, (UnknownValue)value1, addedConstant);
        BinaryExpressionFact binaryFact = new BinaryExpressionFact(newValue, binaryExpression);
        context.getSimulationState().registerNewFact(binaryFact);
      }
      if (newValue != null)
      {
        if (bCanAssign)
          applyValueChange(context, expression0, newValue);
        else
          context.getSimulationState().assertInequality(context, value0, newValue, inequalityOperator);
      }
    }
    else if (lValue.equals(expression1) && !inequalityOperator.isLessType())
    {
      if (bCanAssign && inequalityOperator.isStrict())
      {
        applyValueChange(context, expression1, value0);
        return;
      }
      Value newValue = null;
      if (value0 instanceof NumericConstant)
      {
        newValue = ((NumericConstant)value0).add(addedConstant);
        if (newValue instanceof IntegerConstant && value1 instanceof IntegerConstant && ((IntegerConstant)newValue).getValue()
                                                                                                                   .compareTo(((IntegerConstant)value0).getValue())
                                                                                        == -1)
          newValue = null;
      }
      else if (value0 instanceof UnknownValue)
      {
        newValue = context.getSimulationState().createUnknownValue();
        BinaryExpression binaryExpression
          = new BinaryExpression(BinaryOperator.PLUS, (UnknownValue)value0, addedConstant);
        BinaryExpressionFact binaryFact = new BinaryExpressionFact(newValue, binaryExpression);
        context.getSimulationState().registerNewFact(binaryFact);
      }
      if (newValue != null)
      {
        if (bCanAssign)
          applyValueChange(context, expression1, newValue);
        else
          context.getSimulationState().assertInequality(context, newValue, value1, inequalityOperator);
      }
    }
  }

  /**
   * Pins a decreasing counter after the loop exits. Example: i > 0 with step 1 sets i to 0; i >= 0
   * with step 1 sets i to -1; i > 0 with step 2 asserts i > -2 alongside i <= 0.
   */
  private void updateValuesSubtractedAfterLeavingLoop(Integer subtracted, ISimulationContext context,
                                                      ILValue lValue,
                                                      ISimpleExpression expression0,
                                                      ISimpleExpression expression1,
                                                      Value value0, Value value1,
                                                      InequalityOperator inequalityOperator)
  {
    IModelGeneralType intType = ULanguage.getInt(context.getLanguageDialect());
    IntegerConstant subtractedConstant
      = IntegerConstant.get(intType, BigInteger.valueOf(subtracted));

    boolean bCanAssign = subtracted.intValue() == 1;

    // The counter is the left operand of a greater-type comparison, as in i > n.
    if (lValue.equals(expression0) && !inequalityOperator.isLessType())
    {
      if (bCanAssign && inequalityOperator.isStrict())
      {
        applyValueChange(context, expression0, value1);
        return;
      }
      Value newValue = null;
      if (value1 instanceof NumericConstant)
      {
        newValue
          = ((NumericConstant)value1).subtract(subtractedConstant);
        // A constant difference larger than the bound means the subtraction wrapped around, so no
        // candidate is used.
        if (newValue instanceof IntegerConstant && value1 instanceof IntegerConstant && ((IntegerConstant)newValue).getValue()
                                                                                                                   .compareTo(((IntegerConstant)value1).getValue())
                                                                                        == 1)
          newValue = null;
      }
      else if (value1 instanceof UnknownValue)
      {
        newValue = context.getSimulationState().createUnknownValue();
        BinaryExpression binaryExpression
          = new BinaryExpression(BinaryOperator.MINUS, (UnknownValue)value1,
                                 subtractedConstant);
        BinaryExpressionFact binaryFact = new BinaryExpressionFact(newValue, binaryExpression);
        context.getSimulationState().registerNewFact(binaryFact);
      }
      if (newValue != null)
      {
        if (bCanAssign)
          applyValueChange(context, expression0, newValue);
        else
          context.getSimulationState().assertInequality(context, value0, newValue, inequalityOperator);
      }
    }
    else if (lValue.equals(expression1) && inequalityOperator.isLessType())
    {
      if (bCanAssign && inequalityOperator.isStrict())
      {
        applyValueChange(context, expression1, value0);
        return;
      }
      Value newValue = null;
      if (value0 instanceof NumericConstant)
      {
        newValue = ((NumericConstant)value0).subtract(subtractedConstant);
        if (newValue instanceof IntegerConstant && value0 instanceof IntegerConstant && ((IntegerConstant)newValue).getValue()
                                                                                                                   .compareTo(((IntegerConstant)value0).getValue())
                                                                                        == 1)
          newValue = null;
      }
      else if (value0 instanceof UnknownValue)
      {
        newValue = context.getSimulationState().createUnknownValue();
        BinaryExpression binaryExpression
          = new BinaryExpression(BinaryOperator.MINUS, (UnknownValue)value0,
                                 subtractedConstant);
        BinaryExpressionFact binaryFact = new BinaryExpressionFact(newValue, binaryExpression);
        context.getSimulationState().registerNewFact(binaryFact);
      }
      if (newValue != null)
      {
        if (bCanAssign)
          applyValueChange(context, expression1, newValue);
        else
          context.getSimulationState().assertInequality(context, newValue, value1, inequalityOperator);
      }
    }
  }

  /**
   * Applies the exit-time pinning to every loop-updated variable that is an operand of the
   * condition. It classifies updates as makeValuesUpdateForNthIteration does, but it does not
   * track the single-step flag or compare a fixed assignment with the current value. Only pure
   * steps in one direction pin anything. Non-inequality conditions, such as !=, are skipped,
   * including their collection changes.
   */
  private void makeIteratorUpdateAfterLeavingLoop(ISimulationContext context,
                                                  BinaryOperatorExpression expression,
                                                  LoopDescriptor loopDescriptor)
  {
    BinaryOperator operator = expression.getBinaryOperator();
    if (!(operator instanceof InequalityOperator))
    {
      return;
    }

    InequalityOperator inequalityOperator = (InequalityOperator)operator;
    ISimpleExpression expression0 = expression.getValues()[0];
    ISimpleExpression expression1 = expression.getValues()[1];
    // The operand values are read once, before any variable is pinned, so each pinning uses the
    // values the condition saw.
    Value value0 = USimulationState.getValue(context, expression0);
    Value value1 = USimulationState.getValue(context, expression1);


    Iterator<Map.Entry<ILValue, Set<IControlFlowElement>>> iter
      = loopDescriptor.getLoopUpdateElements().entrySet().iterator();
    while (iter.hasNext())
    {
      Map.Entry<ILValue, Set<IControlFlowElement>> entry
        = iter.next();
      ILValue lValue = entry.getKey();

      if (lValue.equals(expression0) || lValue.equals(expression1))
      {
        Integer added = 0;
        Integer subtracted = 0;
        Value assigned = null;

        boolean bKnownState = true;

        for (IControlFlowElement element : entry.getValue())
        {
          if (!(element instanceof ISimpleAssignment))
          {
            bKnownState = false;
            break;
          }

          ISimpleAssignment assignment = (ISimpleAssignment)element;
          Integer newAdded = getAdded(context, assignment,
                                      loopDescriptor.getLoopUpdateElements().keySet());
          Value newAssigned = getAssigned(context, assignment);

          if (newAdded == null && newAssigned == null)
          {
            bKnownState = false;
            break;
          }

          if (newAssigned == null)
          {
            if (newAdded >= 0)
            {
              added += newAdded;
            }
            else
            {
              subtracted -= newAdded;
            }
          }
          else
          {
            if (assigned != null && !assigned.equalValue(newAssigned))
            {
              bKnownState = false;
              break;
            }
            assigned = newAssigned;
          }
        }
        if (added > 0 && subtracted > 0)
          bKnownState = false;
        if (assigned != null && (added > 0 || subtracted > 0))
          bKnownState = false;

        if (bKnownState)
        {
          if (added > 0)
          {
            updateValuesAddedAfterLeavingLoop(added, context, lValue, expression0, expression1,
                                              value0, value1, inequalityOperator);
          }
          else if (subtracted > 0)
          {
            updateValuesSubtractedAfterLeavingLoop(subtracted, context, lValue, expression0,
                                                   expression1, value0, value1, inequalityOperator);
          }
        }
      }
    }
    // After the pinning, collection sizes changed in the body are widened as well.
    applyCollectionChanges(context, loopDescriptor);
  }

  /**
   * Walks back along the path while the expression is a temporary, replacing it with the operand
   * of a cast that defined it. Example: after t = (int) x, t resolves to x. Definitions that are
   * not casts are skipped, and the walk ends at the path start or at the first non-temporary
   * expression.
   */
  private ISimpleExpression getExpression(ISimulationContext context,
                                          ISimpleExpression expression)
  {
    IFlowPathElementPointer previous = context.getCurrentElement().getPrevious();
    while (expression instanceof TemporaryVariable && previous != null)
    {
      IPathElement element = previous.getPathElement();
      if (element instanceof ISingleDefinition)
      {
        ISingleDefinition assignment = (ISingleDefinition)element;
        if (assignment.getDefinedVariable().equals(expression) &&
            assignment.getDefiningExpression() instanceof CastOperatorExpression)
        {
          expression
            = ((CastOperatorExpression)assignment.getDefiningExpression()).getValues()[0];
        }
      }
      previous = previous.getPrevious();
    }
    return expression;
  }

  /**
   * Forces entry on the nth iteration through the condition's assignment simulator. A condition
   * already known false is kept, and for a do-while only a condition already known true continues.
   * Values are widened before the true outcome is asserted, so the assertion applies to the
   * widened values.
   */
  private IAssignmentSimulator handleNthLoopEnter(ISimulationContext context,
                                                  IExpression expression,
                                                  IAssignmentSimulator nonLoopSimulator,
                                                  LoopDescriptor loopDescriptor)
  {
    if (nonLoopSimulator.equals(LogicalValueAssignmentSimulator.getInstance(false)))
    {
      return nonLoopSimulator;
    }
    if (UControlFlowElement.isDoWhile(loopDescriptor.getLoopHeader())
        && !nonLoopSimulator.equals(
      LogicalValueAssignmentSimulator.getInstance(true)))
    {
      return nonLoopSimulator;
    }

    makeValuesUpdateForNthIteration(context, loopDescriptor);

    BinaryOperatorExpression definingExpression = (BinaryOperatorExpression)expression;
    if (nonLoopSimulator instanceof FactDeclarationSimulator)
    {
      FactDeclarationSimulator factDeclarationSimulator
        = (FactDeclarationSimulator)nonLoopSimulator;
      BinaryExpressionFact fact
        = (BinaryExpressionFact)factDeclarationSimulator.getFormula();

      SimulationState.removeValue(fact.getLeftHandSide(), context);
    }

    setExpressionValue(context, definingExpression, true);

    return LogicalValueAssignmentSimulator.getInstance(true);
  }

  /**
   * Header variant for the nth iteration. A do-while returns unless the control value is a true
   * primitive constant. An unknown control value becomes logical true, and if the control came
   * from a cast whose source is unknown, that source is asserted to differ from logical false.
   */
  private void handleNthLoopEnter(ISimulationContext context, ISimpleExpression controlValue,
                                  LoopDescriptor loopDescriptor)
  {
    PathSimulationState state = context.getSimulationState();
    Value value = USimulationStateReading.getValue(state, controlValue);
    if (UControlFlowElement.isDoWhile(loopDescriptor.getLoopHeader())
    && (!(value instanceof PrimitiveConstant) || !((PrimitiveConstant)value).isTrue()))
      return;

    if (value instanceof UnknownValue && controlValue instanceof ITyped)
    {
      Modifications.apply(context, new ValueChange((UnknownValue)value,
                                                  UConstant
                                                    .getLogicalConstant(((ITyped)controlValue)
                                                                          .getType(),
                                                                        true)));
    }
    ISimpleExpression mainExpression = getExpression(context, controlValue);
    if (mainExpression instanceof ITyped && !mainExpression.equals(controlValue))
    {
      value = USimulationStateReading.getValue(state, mainExpression);
      if (value instanceof UnknownValue)
      {
        context.getSimulationState().assertNotEquality(context, (UnknownValue)value,
                                                       UConstant.getLogicalConstant(((ITyped)mainExpression)
                                                                                      .getType(),
                                                                                    false));
      }
    }

    if (UControlFlowElement.isDoWhile(loopDescriptor.getLoopHeader()))
    {
      // For a do-while, the element two steps back on the path is examined; if it defines a binary
      // expression, that expression is asserted true.
      IPathElement element = context.getCurrentElement().getPrevious().getPrevious().getPathElement();
      if (element instanceof ISingleDefinition && ((ISingleDefinition)element).getDefiningExpression() instanceof BinaryOperatorExpression)
      {
        setExpressionValue(context, (BinaryOperatorExpression)((ISingleDefinition)element).getDefiningExpression(), true);
      }
    }
  }

  /**
   * Forces the exit on iterations after the nth one. A condition already decided by any
   * LogicalValueAssignmentSimulator is left alone. Otherwise the negated condition is asserted
   * first, then counters are pinned against it, and a false-assigning simulator is returned.
   */
  private IAssignmentSimulator handleNthPlus1LoopEnter(ISimulationContext context,
                                                       IExpression expression,
                                                       IAssignmentSimulator nonLoopSimulator,
                                                       LoopDescriptor descriptor)
  {
    if (nonLoopSimulator instanceof LogicalValueAssignmentSimulator)
    {
      return nonLoopSimulator;
    }

    BinaryOperatorExpression definingExpression = (BinaryOperatorExpression)expression;
    if (nonLoopSimulator instanceof FactDeclarationSimulator)
    {
      FactDeclarationSimulator factDeclarationSimulator
        = (FactDeclarationSimulator)nonLoopSimulator;
      BinaryExpressionFact fact
        = (BinaryExpressionFact)factDeclarationSimulator.getFormula();

      SimulationState.removeValue(fact.getLeftHandSide(), context);
    }

    setExpressionValue(context, definingExpression, false);
    makeIteratorUpdateAfterLeavingLoop(context, definingExpression, descriptor);

    return LogicalValueAssignmentSimulator.getInstance(false);
  }

  /**
   * Header variant of forced exit: only an unknown value held by an lvalue control is replaced by
   * the logical false of its type.
   */
  private void handleNthPlus1LoopEnter(ISimulationContext context, ISimpleExpression controlValue)
  {
    PathSimulationState state = context.getSimulationState();
    Value value = USimulationStateReading.getValue(state, controlValue);

    if (value instanceof UnknownValue && controlValue instanceof ILValue)
    {
      Modifications.apply(context, new ValueChange((UnknownValue)value,
                                                   UConstant
                                                     .getLogicalConstant(((ILValue)controlValue)
                                                                           .getType(),
                                                                         false)));
    }
  }

  /**
   * For each method call in the loop body whose simulation model is an increase- or
   * decrease-collection-size processor, the target collection's root region gets a fresh unknown
   * size, so the size no longer reflects a count from earlier iterations. Calls with no model
   * descriptor are skipped.
   */
  private void applyCollectionChanges(ISimulationContext context, LoopDescriptor loopDescriptor)
  {
    for (IControlFlowElement element : loopDescriptor.getLoopBodyIterable())
    {
      if (!(element instanceof IMethodCall))
      {
        continue;
      }
      IMethodCall methodCall = (IMethodCall)element;
      SimulationModelDescriptor descriptor
        = USimulationModel
        .getSimulationModelDescriptor(methodCall.getTargetMethod(),
                                      context.getGuide().getMethodInfoProvider());
      if (descriptor == null)
      {
        continue;
      }
      IModelProcessor processor
        = USimulationModel.getSimulationProcessor(descriptor.getOperator(),
                                                  methodCall.getTargetMethod());
      if (processor == IncreaseCollectionSizeProcessor.INSTANCE
          || processor == DecreaseCollectionSizeProcessor.INSTANCE)
      {
        Region collectionRegion
          = USimulationStateReading
          .getRootReferenceTarget(context.getSimulationState(), USimulationStateReading
          .getRegion((AbstractSimulationState)context.getSimulationState(),
                     (IExpression)methodCall.getTargetObject()));
        if (collectionRegion != null)
        {
          context.getSimulationState()
                 .setCollectionSize(collectionRegion, context.getSimulationState()
                                                             .createUnknownValue(), context);
        }
      }
    }
  }

  /**
   * Uses completed iterations, not the coming one: with the default maximum, 2 completed
   * iterations continue the path and 3 cancel it as a repeated pattern. It returns null when the
   * context has no loop descriptor.
   */
  @Override
  public PathBuildingInstruction handlePatternRepetition(ISimulationContext context)
  {
    final LoopDescriptor descriptor = ULoops.getLoopDescriptor(context);
    if (descriptor == null)
    {
      return null;
    }
    int alreadyDoneIterations = ULoops.getAlreadyDoneIterations(context, descriptor);
    if (compareToNthIteration(alreadyDoneIterations, descriptor) <= 0)
    {
      return PathBuildingInstruction.CONTINUE_PATH;
    }
    return PathBuildingInstruction.CANCEL_PATH_LOOP_REPEAT_PATTERN;
  }
}
