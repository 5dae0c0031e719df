/*
 * Chooses the loop executor that simulates the loop at the current point of a flow path, and
 * caches that choice per loop descriptor in a static map until cleanUp clears it. getLoopExecutor
 * uses the plain LoopSimulationExecutor unless the path state is a rule-enforcer state whose
 * enforcer has a CompositeRule descriptor or is a PathTesterForwardRuleEnforcer. It then
 * classifies the loop condition by tracking values that derive from variables, constants, method
 * results and accesses rooted in them. For a simple condition it further checks the loop body and
 * the iterator, with each check switched on or off by global properties. Every uncached choice is
 * also counted on a profiler meter.
 */
package com.ellelia.flowanalysis.common.core.analyser.loops;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.optimized.ROThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.ScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.PathTesterForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LoopExecutorChooser {

  private static final String OLD_LOOP_APPROACH = "Old loop approach"; //$NON-NLS-1$
  private static final String NEW_LOOP_APPROACH = "New loop approach"; //$NON-NLS-1$
  private static final String SIMPLE_LOOP_APPROACH = "Simple loop approach"; //$NON-NLS-1$

  /**
   * Keyed by LoopDescriptor equality. The choice partly depends on the context of the call that
   * computed it, since iteratorIsDefinedInLoop walks that call's flow path. Later calls for an
   * equal descriptor reuse the stored executor whatever their own context.
   */
  private static Map<LoopDescriptor, ILoopExecutor> _loopExecutorMap = new ConcurrentHashMap<>();

  /**
   * Starting and at once stopping the meter records one occurrence of almost zero duration, so the
   * meter named "LOOPS: " plus the description works as a counter of how often each approach is
   * picked.
   */
  private static void addOccurenceToPerformanceMeter(String sDescription) {
    PerformanceMeter meter = UProfiler.getImportantMeter("LOOPS: " + sDescription); //$NON-NLS-1$
    meter.start();
    meter.stop();
  }

  /**
   * Each early return yields LoopSimulationExecutor before any caching happens, so only loops
   * reached under a composite-rule or forward path-tester enforcer, with a descriptor that ULoops
   * can find, are classified and stored in the map.
   */
  public static ILoopExecutor getLoopExecutor(ISimulationContext context) {
    if ((context.getCurrentElement() == null) ||
        (context.getCurrentElement().getFlowPath() == null) ||
        !(context.getCurrentElement().getFlowPath().getState() instanceof SimulationBasedRuleEnforcer.RuleState)) {
      return LoopSimulationExecutor.INSTANCE;
    }
    SimulationBasedRuleEnforcer.RuleState state = (SimulationBasedRuleEnforcer.RuleState)context.getCurrentElement().getFlowPath().getState();
    if (state.getEnforcer() == null) {
      return LoopSimulationExecutor.INSTANCE;
    }
    if (!(state.getEnforcer().getDescriptor() instanceof CompositeRule) &&
           !(state.getEnforcer() instanceof PathTesterForwardRuleEnforcer)) {
      return LoopSimulationExecutor.INSTANCE;
    }
    LoopDescriptor descriptor = ULoops.getLoopDescriptor(context);
    if (descriptor == null) {
      return LoopSimulationExecutor.INSTANCE;
    }
    ILoopExecutor loopExecutor;
    if ((loopExecutor = _loopExecutorMap.get(descriptor)) != null) {
      return loopExecutor;
    }
    // check if loop condition depends only on variables, constants or accesses rooted in them
    boolean bIsSimpleCondition = checkIfSimpleLoopCondition(descriptor);
    // A limit of -1 means that limit is unset. For example, iteration -1 and elements 50 selects
    // the elements-limited executor, and iteration 10 selects the iteration-limited one whatever
    // the elements limit is. With both at -1 a simple loop falls through to the new approach.
    int iterationLimits = FAGlobalProperties.INSTANCE.getSimpleLoopIterationLimits();
    int elementsLimits = FAGlobalProperties.INSTANCE.getSimpleLoopsElementLimits();
    // Because of short-circuit evaluation, isSimpleLoop and its walk of the flow path run only
    // when the condition is already known to be simple.
    if (bIsSimpleCondition && isSimpleLoop(descriptor, context)
        && (iterationLimits != -1 || elementsLimits != -1)) {
      addOccurenceToPerformanceMeter(SIMPLE_LOOP_APPROACH);
      if (iterationLimits == -1) {
        loopExecutor = ElementsLimitsLoopSimulationExecutor.INSTANCE;
      } else {
        loopExecutor = IterationLimitsLoopSimulationExecutor.INSTANCE;
      }
    } else if (bIsSimpleCondition) {
      addOccurenceToPerformanceMeter(NEW_LOOP_APPROACH);
      loopExecutor = NewLoopSimulationExecutor.INSTANCE;
    } else {
      addOccurenceToPerformanceMeter(OLD_LOOP_APPROACH);
      loopExecutor = LoopSimulationExecutor.INSTANCE;
    }
    _loopExecutorMap.put(descriptor, loopExecutor);
    return loopExecutor;
  }

  /**
   * Follows a chain of accesses down to its root. For example, a.b[i].length goes from the length
   * access to a.b[i], then to a.b, then to a, which is a ScopedVariable, so the result is true.
   * Array indexes are never examined, only the array operand.
   */
  private static boolean isGoodValue(ISimpleExpression expression, Set<ISimpleExpression> goodValues) {
    if (expression instanceof ScopedVariable || expression instanceof GlobalVariable
        || expression instanceof Constant || expression instanceof NullReference) {
      return true;
    } else if (goodValues.contains(expression)) {
      return true;
    } else if (expression instanceof FieldAccess) {
      // field access is good if its parent is good
      return isGoodValue(((FieldAccess)expression).getParent(), goodValues);
    } else if (expression instanceof PointerDeref) {
      return isGoodValue(((PointerDeref)expression).getPointer(), goodValues);
    } else if (expression instanceof ArrayLengthAccess) {
      return isGoodValue(((ArrayLengthAccess)expression).getArray(), goodValues);
    } else if (expression instanceof ArrayElementAccess) {
      return isGoodValue(((ArrayElementAccess)expression).getArray(), goodValues);
    }
    // all other expressions
    return false;
  }

  /**
   * Walks the condition elements in order, so a value counts as good only if it was defined
   * earlier in the sequence. Each if overwrites the flag, so only the last if's control value
   * decides the result.
   */
  private static boolean checkIfSimpleLoopCondition(LoopDescriptor descriptor) {
    Set<ISimpleExpression> goodValues = new HashSet<>();
    boolean bIsSimpleCondition = false;
    int ifCounter = 0;
    for (IControlFlowElement element : descriptor.getLoopConditionIterable()) {
      if (element instanceof ISimpleAssignment) {
        ISimpleAssignment assignment = (ISimpleAssignment)element;
        IExpression definingExpression = assignment.getDefiningExpression();
        ILValue definedVariable = assignment.getDefinedVariable();
        if (definingExpression instanceof CastOperatorExpression) {
          // A cast has a single operand at index 0. The cast result is good only when that operand
          // is good.
          if (isGoodValue((definingExpression.getValues())[0], goodValues)) {
            goodValues.add(definedVariable);
          }
        } else if (definingExpression instanceof BinaryOperatorExpression) {
          BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)definingExpression;
          BinaryOperator operator = binaryExpression.getBinaryOperator();
          // Only comparison results (inequality, equal or not equal) whose two operands are both
          // good are added. Results of any other operator are left out of the set.
          if (((operator instanceof InequalityOperator) || UOperator.isAnyOf(operator, UOperator.EQUAL_NOT_EQUAL))
              && (isGoodValue(binaryExpression.getValues()[0], goodValues) && isGoodValue(binaryExpression.getValues()[1], goodValues))) {
            goodValues.add(definedVariable);
          }
        }
      } else if (element instanceof IMethodCall) {
        // A method call result counts as good regardless of its arguments. Calls that define no
        // variable return null here and add nothing.
        ILValue value = ((IMethodCall)element).getDefinedVariable();
        if (value != null) {
          goodValues.add(value);
        }
      }
      else if (element instanceof IIfStatement) {
        bIsSimpleCondition = isGoodValue(((IIfStatement)element).getControlValue(), goodValues);
        ifCounter++;
      }
    }
    // A condition with no if, or with more than one if, is never simple.
    return ifCounter == 1 ? bIsSimpleCondition : false;
  }

  private static boolean isSimpleLoop(LoopDescriptor descriptor, ISimulationContext context) {
    return isLoopBodySimple(descriptor) && isLoopConditionKnown(descriptor, context);
  }

  /**
   * When the property is off, every body passes. Otherwise only elements carrying the LOOP_BODY
   * flag are tested, and a single complex one makes the body not simple.
   */
  public static boolean isLoopBodySimple(LoopDescriptor descriptor) {
    if (!FAGlobalProperties.INSTANCE.simpleLoopHasSimpleLoopBody()) {
      return true;
    }
    Set<IControlFlowElement> loopBodyIterable = descriptor.getLoopBodyIterable();
    return !loopBodyIterable.stream().anyMatch(element -> UCfeFlags.testFlag(
        element, UCfeFlags.LOOP_BODY) && isComplexElement(element));
  }

  /**
   * The checks run from cheapest to the one that walks the whole flow path, and the first failure
   * ends the test. The last two checks are each active only when their global property requests
   * them.
   */
  private static boolean isLoopConditionKnown(LoopDescriptor descriptor, ISimulationContext context) {
    List<IControlFlowElement> iterables = descriptor.getLoopConditionIterable();
    // if there is more than one If Statement in the loop condition, then this loop is not simple
    long numberOfIfStatement = iterables.stream().filter(ROIfStatement.class::isInstance).map(ROIfStatement.class::cast).count();
    if (numberOfIfStatement > 1) {
      return false;
    }
    ILValue iterator = descriptor.getIterator();
    if (iterator == null) {
      return false;
    }
    // iterator must be incremented only by a constant value
    if (iteratorIsIncrementByUnknownValue(iterator, descriptor)) {
      return false;
    }
    // check if iterator is defined inside the loop
    if (!FAGlobalProperties.INSTANCE.simpleLoopIteratorCanBeDefinedOutsideLoop()
        && !iteratorIsDefinedInLoop(iterator, context)) {
      return false;
    }
    // the loop condition must compare the iterator with a numeric constant
    if (FAGlobalProperties.INSTANCE.simpleLoopIsLimitedByConstValue()
        && !isLoopLimitetByConstantValue(iterator, descriptor)) {
      return false;
    }
    return true;
  }

  /**
   * Scans the path backward from the current element and succeeds at the first definition of the
   * iterator that passes UCfeFlags.testFlag with mask 129. Definitions of the iterator without
   * that flag are skipped rather than ending the search.
   */
  private static boolean iteratorIsDefinedInLoop(ILValue iterator, ISimulationContext context) {
    FlowPath path = context.getCurrentElement().getFlowPath();
    for (IPathElement element : path.backward()) {
      if (!(element instanceof ISingleDefinition)) {
        continue;
      }
      ISingleDefinition definition = (ISingleDefinition)element;
      if (iterator.equals(definition.getDefinedVariable()) &&
            UCfeFlags.testFlag(definition, 129L)) {
        return true;
      }
    }
    return false;
  }

  /**
   * For each definition of the iterator in the body, it collects the operands, drops the iterator
   * and requires all that remain to be numeric constants. For example, i = i + 1 leaves {1} and
   * passes, while i = i + n leaves {n} and fails. Also i = i + i collapses to {i}, becomes empty
   * and passes. Expressions that are neither binary nor simple leave the set empty and pass.
   */
  private static boolean iteratorIsIncrementByUnknownValue(ILValue iterator, LoopDescriptor descriptor) {
    Set<IControlFlowElement> loopBody = descriptor.getLoopBodyIterable();
    for (IControlFlowElement el : loopBody) {
      if (!(el instanceof ISingleDefinition)) {
        continue;
      }
      ISingleDefinition definition = (ISingleDefinition)el;
      if (!definition.getDefinedVariable().equals(iterator)) {
        continue;
      }
      IExpression expr = definition.getDefiningExpression();
      Set<ISimpleExpression> equationVar = new HashSet<>();
      if (expr instanceof BinaryOperatorExpression) {
        BinaryOperatorExpression binExpr = (BinaryOperatorExpression)expr;
        equationVar.add(binExpr.getValues()[0]);
        equationVar.add(binExpr.getValues()[1]);
      } else if (expr instanceof ISimpleExpression) {
        equationVar.add((ISimpleExpression)expr);
      }
      equationVar.remove(iterator);
      for (ISimpleExpression var : equationVar) {
        if (!(var instanceof NumericConstant)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only the first condition expression is examined. For example, i < 10 yields 10 and returns
   * true, while i < n or a non-binary condition returns false.
   */
  private static boolean isLoopLimitetByConstantValue(ILValue iterator, LoopDescriptor descriptor) {
    IExpression conditionExpr = descriptor.getFirstConditionExpression();
    if (conditionExpr instanceof BinaryOperatorExpression) {
      BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)conditionExpr;
      BinaryOperator operator = binaryExpression.getBinaryOperator();
      ISimpleExpression loopLimitation = findTheLoopLimitations(iterator, binaryExpression);
      if ((operator instanceof InequalityOperator) && (loopLimitation instanceof NumericConstant)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the operand opposite the iterator, or null when the iterator is on neither side. When
   * both sides equal the iterator, the second operand is returned.
   */
  private static ISimpleExpression findTheLoopLimitations(ILValue iterator, BinaryOperatorExpression conditionExpr) {
    ISimpleExpression[] values = conditionExpr.getValues();
    if (values[0].equals(iterator)) {
      return values[1];
    } else if (values[1].equals(iterator)) {
      return values[0];
    }
    return null;
  }

  /**
   * Method calls, if statements, throw statements and jumps are complex elements.
   */
  private static boolean isComplexElement(IControlFlowElement cfe) {
    // Only the optimized RO classes are matched, so other implementations of the call, if, throw
    // or jump interfaces count as not complex.
    if (!(cfe instanceof ROMethodCall) && !(cfe instanceof ROIfStatement) && !(cfe instanceof ROThrowStatement)
        && !(cfe instanceof ROJumpInFlow)) {
      return false;
    }
    return true;
  }

  /**
   * After clearing, the next getLoopExecutor call for each descriptor recomputes the choice and
   * reads the current global properties again.
   */
  public static void cleanUp() {
    _loopExecutorMap.clear();
  }

}
