/*
 * Rewrites and tidies an IRWCfg control-flow graph in place, as separate passes that each scan the
 * graph and change the elements matching one pattern. Some passes fold or drop elements: if
 * statements fed by flagged constant definitions, casts around arithmetic or around a one-value
 * array initializer, no-ops, empty scope ends, regions flowing only into switch cases, a bare
 * trailing return, and redundant temporaries. Others add elements, such as a throw branch before a
 * `new` that a catch can handle, or an extra temporary for a boolean parameter set on two
 * branches. All removals go through removeCfe, which relinks predecessors to successors and keeps
 * the leader and terminal sets of the graph and of every enclosing exception block in step;
 * refusals come back as CfeRemovalException, which the passes log before moving on. The sort
 * methods reorder predecessors, successors and terminals by shortest weighted path distance.
 */
package com.ellelia.flowanalysis.common.cfg.utils;

import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowTerminalStatement;
import com.ellelia.flowanalysis.common.cfg.element.Definition;
import com.ellelia.flowanalysis.common.cfg.element.FinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IDefinitionCfe;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.IfStatement;
import com.ellelia.flowanalysis.common.cfg.element.JumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.MethodCall;
import com.ellelia.flowanalysis.common.cfg.element.NoOp;
import com.ellelia.flowanalysis.common.cfg.element.ReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.SimpleFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.SwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.ThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.TryBlock;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.ChangeableLocalScope;
import com.ellelia.flowanalysis.common.cfg.expression.simple.SimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownTypedValue;
import com.ellelia.flowanalysis.common.cfg.iterator.CfgShortestWeightPathFinder;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.SequentialFlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.BackwardCfeIterationDirection;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.ForwardCfeIterationDirection;
import com.ellelia.flowanalysis.common.cfg.iterator.direction.ICfeIterationDirection;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

@SuppressWarnings({ "PMD.TooManyMethods", "PMD.CyclomaticComplexity" })
public final class USubCfg {

  // Only static methods live here, so the constructor is private and the class is never
  // instantiated.
  private USubCfg() {
    super();
  }

  // Links the if statements before a constant definition directly to the branch selected by the constant
  private static void redirect(ISingleDefinition definition, IfStatement statement) {
    // The cast requires the defining expression to be a PrimitiveConstant; its truth value picks
    // the branch that the following if statement would take for this constant.
    final boolean bTrue = ((PrimitiveConstant)definition.getDefiningExpression()).isTrue();
    final ControlFlowElement redirectTo = (ControlFlowElement)(bTrue
        ? statement.getThenFlowElement() : statement.getElseFlowElement());
    // Every predecessor is cast to IfStatement, so the caller must ensure the definition is
    // entered only from if statements. Whichever branch of that if pointed at the definition now
    // points at the chosen target, skipping both the definition and the second if.
    for (IControlFlowElement prev : definition.getPreviousFlowElements()) {
      final IfStatement ifStatement = (IfStatement)prev;
      if (definition.equals(ifStatement.getThenFlowElement())) {
        ifStatement.setThenFlowElement(redirectTo);
      } else {
        ifStatement.setElseFlowElement(redirectTo);
      }
    }
  }

  // Folds two constant definitions of one temporary and the if that tests it. Example: definitions
  // A (t = true) and B (t = false) both lead to if (t) then X else Y; the ifs that branched to A
  // now branch to X, those that branched to B now branch to Y, and then A, B and if (t) are
  // removed.
  public static void simplifyIfStatements(IRWCfg graph) {
    for (IControlFlowElement cfe : graph) {
      // Only an if with exactly two predecessors qualifies, one for each constant definition.
      if (!(cfe instanceof IfStatement) || cfe.getPreviousFlowElements().length != 2) {
        continue;
      }
      final IfStatement ifStatement = (IfStatement)cfe;

      // both previous elements must be flagged definitions of the temporary control value,
      // each reached from if statements only
      boolean bOk = true;
      for (IControlFlowElement prev : cfe.getPreviousFlowElements()) {
        // The break only cuts the check of this predecessor short; the later checks clear bOk
        // without breaking, which gives the same result.
        if (!(prev instanceof ISingleDefinition) || !UCfeFlags.testFlag(prev, UCfeFlags.IF_CONTROL)) {
          bOk = false;
          break;
        }
        // The definition must write the very variable the if tests, and that variable must be a
        // temporary, so nothing else can read it after the fold.
        if (!ifStatement.getControlValue().equals(((ISingleDefinition)prev).getDefinedVariable())) {
          bOk = false;
        }
        if (!(ifStatement.getControlValue() instanceof TemporaryVariable)) {
          bOk = false;
        }
        for (IControlFlowElement prev2 : prev.getPreviousFlowElements()) {
          if (!(prev2 instanceof IfStatement)) {
            bOk = false;
          }
        }
      }
      if (!bOk) {
        continue;
      }
      // At least one branch of the if must itself carry IF_CONTROL; otherwise the if is left as it
      // is.
      if (!UCfeFlags.testFlag(ifStatement.getThenFlowElement(), UCfeFlags.IF_CONTROL)
          && !UCfeFlags.testFlag(ifStatement.getElseFlowElement(), UCfeFlags.IF_CONTROL)) {
        continue;
      }

      // redirect casts the defining expression to PrimitiveConstant, so at this point the flagged
      // definitions must hold constants.
      redirect((ISingleDefinition)cfe.getPreviousFlowElements()[0], ifStatement);
      redirect((ISingleDefinition)cfe.getPreviousFlowElements()[1], ifStatement);
      try {
        // The predecessors are read again for each removal. If one removal throws, the warning is
        // logged and the removals after it in this block are skipped, leaving the redirected
        // branches in place.
        removeCfe(graph, (ControlFlowElement)cfe.getPreviousFlowElements()[1]);
        removeCfe(graph, (ControlFlowElement)cfe.getPreviousFlowElements()[0]);
        removeCfe(graph, (ControlFlowElement)cfe);
      } catch (CfeRemovalException e) {
        Logger.INSTANCE.warn(e.getMessage());
      }
    }
  }

  /**
   * For a boolean temporary that is set to TRUE and FALSE on the two branches of a ternary
   * and passed to a method call, defines the branch values in a new temporary and assigns
   * that temporary to the original one at the point where the branches join.
   */
  public static void addTempForMethodCallParameters(IRWCfg graph) {
    // 1. collect temps that are parameters of some method call
    // 2. collect the dedicated temp definitions to avoid multiple iterations
    final Set<TemporaryVariable> parameters = new LinkedHashSet<>();
    // Keyed by temporary. When the same temporary has several flagged definitions with the same
    // constant, the one seen last in iteration order replaces the earlier ones.
    final Map<TemporaryVariable, ISimpleAssignment> trueDefinitions = new HashMap<>();
    final Map<TemporaryVariable, ISimpleAssignment> falseDefinitions = new HashMap<>();
    // A single pass collects both the flagged constant definitions and the temporaries passed to
    // calls, so the graph is scanned only once.
    for (IControlFlowElement cfe : graph) {
      if (cfe instanceof ISimpleAssignment && UCfeFlags.testFlag(cfe, UCfeFlags.IF_CONTROL)) {
        final ISimpleAssignment assignment = (ISimpleAssignment)cfe;
        if (assignment.getDefinedVariable() instanceof TemporaryVariable
            && assignment.getDefiningExpression() instanceof BooleanConstant) {
          // This is 'ternary' assignment
          final TemporaryVariable tmp = (TemporaryVariable)assignment.getDefinedVariable();
          if (((BooleanConstant)assignment.getDefiningExpression()).isTrue()) {
            trueDefinitions.put(tmp, assignment);
          } else {
            falseDefinitions.put(tmp, assignment);
          }
        }
      }
      if (!(cfe instanceof IMethodCall)) {
        continue;
      }
      final IMethodCall call = (IMethodCall)cfe;
      // Only parameters that are themselves a TemporaryVariable count; a temporary nested inside a
      // larger parameter expression is not collected.
      for (ISimpleExpression expression : call.getDescriptor().getParameters()) {
        if (expression instanceof TemporaryVariable) {
          parameters.add((TemporaryVariable)expression);
        }
      }
    }

    // 3. check pattern: trueElement and falseElement and their common next element
    // 4. update graph with new CFE
    for (TemporaryVariable parameter : parameters) {
      // The temporary needs both a true and a false definition to form the two-branch pattern.
      if (!trueDefinitions.containsKey(parameter) || !falseDefinitions.containsKey(parameter)) {
        continue;
      }
      final ISimpleAssignment trueDefinition = trueDefinitions.get(parameter);
      final ISimpleAssignment falseDefinition = falseDefinitions.get(parameter);
      // Each definition must have exactly one successor, and that successor must be shared and
      // have exactly two predecessors, so it is the join point of the two branches.
      if (trueDefinition.getPossibleNextFlowElements().length != 1
              || falseDefinition.getPossibleNextFlowElements().length != 1) {
        continue;
      }
      IControlFlowElement nextElement = trueDefinition.getPossibleNextFlowElements()[0];
      if (!nextElement.equals(falseDefinition.getPossibleNextFlowElements()[0])
              || nextElement.getPreviousFlowElements().length != 2) {
        continue;
      }

      // create a new Temp definition and add after the current trues and false elements
      final TemporaryVariable temp = new TemporaryVariable(parameter.getType(), parameter.getScope(),
              parameter.getSourceLocation());
      // The new temporary copies the parameter's type, scope and location; it is registered with
      // the scope only when the scope can be changed.
      if (parameter.getScope() instanceof ChangeableLocalScope) {
        ((ChangeableLocalScope)parameter.getScope()).addVariable(temp);
      }

      // definition(parameter = tmp)
      final Definition definition = new Definition(parameter.getSourceLocation(),
              parameter, temp, true, false, ((ControlFlowElement)trueDefinition).getChangeableBlock());
      definition.setNextFlowElement((ControlFlowElement)nextElement);
      // The join now has the new assignment `parameter = temp` as its only predecessor, so neither
      // branch reaches it directly any more.
      nextElement.setPreviousFlowElements(new IControlFlowElement[]{definition});

      // Each replacement definition writes the old constant into the new temporary, in the block
      // of the definition it follows, and copies that definition's flags so IF_CONTROL stays on
      // the branch values.
      final Definition newTrueDefinition = new Definition(parameter.getSourceLocation(),
              temp, trueDefinition.getDefiningExpression(), true, false,
              ((ControlFlowElement)trueDefinition).getChangeableBlock());
      newTrueDefinition.setFlags(trueDefinition.getFlags());
      final Definition newFalseDefinition = new Definition(parameter.getSourceLocation(),
              temp, falseDefinition.getDefiningExpression(), true, false,
              ((ControlFlowElement)falseDefinition).getChangeableBlock());
      newFalseDefinition.setFlags(falseDefinition.getFlags());
      ((SimpleFlowElement)trueDefinition).setNextFlowElement(newTrueDefinition);
      ((SimpleFlowElement)falseDefinition).setNextFlowElement(newFalseDefinition);
      // Both branch definitions lead into the shared `parameter = temp` assignment, so after the
      // old definitions are removed each branch reads temp = const, then parameter = temp, then
      // the join.
      newTrueDefinition.setNextFlowElement(definition);
      newFalseDefinition.setNextFlowElement(definition);

      // remove old elements
      try {
        // Removing the old `t = true` and `t = false` definitions relinks their predecessors
        // directly to the new branch definitions. If either removal fails, the warning is logged
        // and the next parameter is processed.
        removeCfe(graph, (ControlFlowElement)trueDefinition);
        removeCfe(graph, (ControlFlowElement)falseDefinition);
      } catch (CfeRemovalException e) {
        Logger.INSTANCE.warn(e.getMessage());
        continue;
      }
    }
  }

  public static void simplifyCasts(IRWCfg graph) {
    for (IControlFlowElement cfe: graph) {
      /*
       * We are looking for following graph schema:
       * cast(val p -> tmp1)
       * tmp2 = (+|-|*|/)tmp1, const (or const, tmp1)
       * val p = cast(p_type->aType)
       *
       * After searching, we get rid of tmp variables
       * val p = (val p +|-|*|/)const
       *
       * Example:
       * short v;
       * v += 10;         or       v = v + 10
       * translates to:
       * cast(v -> t2)            <=>      cast(val p -> tmp1)              
       * t3 = t2 + 0xa            <=>      tmp2 = const + tmp1 (commutative)   
       * cast(t3 -> v)            <=>      val p = cast(p_type->aType)
       * will be:
       * v = v + 10;              <=>      val p =  const + val p
       *
       */

      if (!(cfe instanceof ISingleDefinition)) {
        continue;
      }
      // Together with the checks below, this requires a straight chain of three single
      // definitions: elem1 with one successor, elem2 with one predecessor and one successor, and
      // elem3 with one predecessor, so no other path enters or leaves the middle of the chain.
      if (cfe.getPossibleNextFlowElements().length != 1) {
        continue;
      }
      final IControlFlowElement next = cfe.getPossibleNextFlowElements()[0];
      if (!(next instanceof ISingleDefinition)) {
        continue;
      }
      if (next.getPossibleNextFlowElements().length != 1) {
        continue;
      }
      if (next.getPreviousFlowElements().length != 1) {
        continue;
      }
      final IControlFlowElement nextNext = next.getPossibleNextFlowElements()[0];
      if (!(nextNext instanceof ISingleDefinition)) {
        continue;
      }
      if (nextNext.getPreviousFlowElements().length != 1) {
        continue;
      }
      final ISingleDefinition elem1 = (ISingleDefinition)cfe;
      final ISingleDefinition elem2 = (ISingleDefinition)next;
      final ISingleDefinition elem3 = (ISingleDefinition)nextNext;
      if (!(elem1.getDefiningExpression() instanceof CastOperatorExpression)
          || !(elem2.getDefiningExpression() instanceof BinaryOperatorExpression)
          || !(elem3.getDefiningExpression() instanceof CastOperatorExpression)) {
          continue;
      }
      // The first two targets must be temporaries and the last must not be, so the result lands in
      // a real variable and only temporaries disappear.
      if (!(elem1.getDefinedVariable() instanceof TemporaryVariable)
          || !(elem2.getDefinedVariable() instanceof TemporaryVariable)
          || (elem3.getDefinedVariable() instanceof TemporaryVariable)) {
        continue;
      }
      CastOperatorExpression cast1 = (CastOperatorExpression)elem1.getDefiningExpression();
      BinaryOperatorExpression binary2 = (BinaryOperatorExpression)elem2.getDefiningExpression();
      CastOperatorExpression cast3 = (CastOperatorExpression)elem3.getDefiningExpression();
      final BinaryOperator oper = binary2.getBinaryOperator();
      // Only operators in the plus/minus and times/divide groups are folded.
      if (!UOperator.isAnyOf(oper, UOperator.PLUS_MINUS.or(UOperator.TIMES_DIVIDE))) {
        continue;
      }
      // The value cast at the start must have the type of the variable written at the end, so
      // dropping both casts keeps the type: short v, then t2, t3, then short v again.
      if (!(cast1.getValues()[0] instanceof ITyped)
          || !((ITyped)cast1.getValues()[0]).getType().equals(elem3.getDefinedVariable().getType())) {
        continue;
      }
      // The final cast must read the result of the arithmetic step, or the three definitions are
      // unrelated.
      if (!cast3.getValues()[0].equals(elem2.getDefinedVariable())) {
        continue;
      }
      BinaryOperatorExpression newExpr = null;
      ISimpleExpression[] aValues = binary2.getValues();
      // The constant may sit on either side, and operand order is kept because it matters for -
      // and /. Only IntegerConstant operands qualify; two temporaries or a non-integer constant
      // leave newExpr null, and the chain is left alone.
      if (aValues[0].equals(elem1.getDefinedVariable()) && aValues[1] instanceof IntegerConstant) {
        newExpr = new BinaryOperatorExpression(oper,
            new ISimpleExpression[] {cast1.getValues()[0], aValues[1]});
      } else if (aValues[1].equals(elem1.getDefinedVariable()) && aValues[0] instanceof IntegerConstant) {
        newExpr = new BinaryOperatorExpression(oper,
            new ISimpleExpression[] {aValues[0], cast1.getValues()[0]});
      }

      if (newExpr != null) {
        // The new definition takes elem3's location, target variable, declaration flag and block,
        // because it replaces the whole chain's effect on that variable.
        final Definition newElement = new Definition(elem3.getSourceLocation(), elem3.getDefinedVariable(),
                newExpr, UCfeFlags.testFlag(elem3, UCfeFlags.DECLARATION), false,
                ((ControlFlowElement)elem3).getChangeableBlock());
        // The middle element is replaced, so the links elem1 to new to elem3 still hold; removing
        // elem1 and elem3 next leaves the single `v = v + 10`.
        replaceGraphElement(graph, (ControlFlowElement)elem2, newElement);
        // elem2's flags are merged in without DECLARATION, since the temporary's declaration does
        // not carry over to the real variable.
        newElement.setFlags(newElement.getFlags()
                | (elem2.getFlags() & ~UCfeFlags.DECLARATION));
        try {
          removeCfe(graph, (ControlFlowElement)elem1);
          removeCfe(graph, (ControlFlowElement)elem3);
        } catch (CfeRemovalException e) {
          Logger.INSTANCE.warn(e.getMessage());
          continue;
        }
      }
    }
  }

  /**
   * @return Set of elements that lead only to cases of a single switch statement and are not reachable
   *         from it, null otherwise.
   */
  private static Set<IControlFlowElement> getElementsBeforeSwitchCases(IRWCfg graph, IControlFlowElement element) {
    // Breadth-first walk forward from the starting element; the LinkedHashSet keeps the order in
    // which elements were found.
    Set<IControlFlowElement> visited = new LinkedHashSet<>();
    visited.add(element);
    Queue<IControlFlowElement> queue = new LinkedList<>();
    queue.add(element);
    boolean ret = false;
    ISwitchStatement switchStatement = null;
    while (!queue.isEmpty()) {
      IControlFlowElement current = queue.remove();
      for (IControlFlowElement next : current.getPossibleNextFlowElements()) {
        boolean isSwitchCase = false;
        // A successor counts as a switch case when any of its predecessors is a switch statement
        // outside the walked region. Such successors are not walked into, so the region stops at
        // the cases.
        for (IControlFlowElement prev : next.getPreviousFlowElements()) {
          if (prev instanceof ISwitchStatement && !visited.contains(prev)) {
            isSwitchCase = true;
            // Cases of two different switch statements make the region ambiguous, so nothing is
            // returned.
            if (switchStatement != null && !switchStatement.equals(prev)) {
              return null;
            }
            switchStatement = (ISwitchStatement)prev;
          }
        }

        // Only non-case successors are queued, and add() returning false keeps each element from
        // being queued twice.
        if (!isSwitchCase) {
          if (visited.add(next)) {
            queue.add(next);
          }
        }
        ret |= isSwitchCase;
      }
    }
    // A region that never reaches a switch case is not what the caller looks for.
    if (!ret)
      return null;

    // Removing and re-adding moves the starting element to the end of the insertion order, so a
    // caller iterating the set handles it last.
    visited.remove(element);
    visited.add(element);
    Set<IControlFlowElement> reachable = new HashSet<>();
    // If the switch can reach any element of the region, removing the region would cut paths
    // starting at the switch, so the region is rejected.
    UCfg.buildBreadthFirstSearchTree(switchStatement, reachable);
    if (!Collections.disjoint(visited, reachable)) {
      return null;
    }

    return visited;
  }

  // Starts only from elements that nothing flows into, skipping the leader and scope ends. When
  // the region reachable from such an element flows only into the cases of one switch and cannot
  // be reached from it, each element of the region is removed; a failed removal is logged and the
  // next element is tried.
  public static void removeElementsBeforeSwitchCases(IRWCfg graph) {
    for (IControlFlowElement cfe: graph) {
      if (cfe.getPreviousFlowElements().length != 0 || cfe.equals(graph.getLeader()) || cfe instanceof IScopeEnd)
        continue;
      Set<IControlFlowElement> visited = getElementsBeforeSwitchCases(graph, cfe);
      if (visited != null) {
        for (IControlFlowElement element: visited) {
          try {
            removeCfe(graph, (ControlFlowElement)element);
          } catch (CfeRemovalException e) {
            Logger.INSTANCE.warn(e);
          }
        }
      }
    }
  }

  public static void removeCastBeforeArrayCreation(IRWCfg graph) {
    /*
     * We are looking for following graph pattern:
     * (... --> cast(arg0 -> tmp29) --> tmp_val[2] = (cast(tmp29))arg0;)
     *
     * After searching, we get rid of tmp variable
     * cast(arg0 -> tmp29)
     *
     * val tmp_val[2] = cast(arg0); (tmp29, arg0)
     */
    for (IControlFlowElement cfe: graph) {
      // Only a compiler-generated single definition whose single successor is also a single
      // definition is considered.
      if (cfe.getPossibleNextFlowElements().length != 1 || !(cfe instanceof ISingleDefinition)
              || !(cfe.getPossibleNextFlowElements()[0] instanceof ISingleDefinition)
              || !UCfeFlags.testFlag(cfe, UCfeFlags.COMPILER_GENERATED)) {
        continue;
      }
      final ISingleDefinition definition = (ISingleDefinition)cfe;
      final ISingleDefinition nextDefinition = (ISingleDefinition)cfe.getPossibleNextFlowElements()[0];

      if (!(definition.getDefiningExpression() instanceof CastOperatorExpression)
              || !(nextDefinition.getDefiningExpression() instanceof ArrayInitExpression)
              || !(definition.getDefinedVariable() instanceof TemporaryVariable)) {
        continue;
      }

      CastOperatorExpression castExpression = (CastOperatorExpression)definition.getDefiningExpression();
      ArrayInitExpression arrayInitExpression = (ArrayInitExpression)nextDefinition.getDefiningExpression();

      // The initializer must hold exactly one value, and that value must be the very temporary the
      // cast defined.
      if (arrayInitExpression.getValues().length != 1) {
        continue;
      }
      if (!arrayInitExpression.getValues()[0].equals(definition.getDefinedVariable()))
        continue;

      // Writes into the array returned by getValues(), putting the cast's operand in place of the
      // temporary: {tmp29} becomes {arg0}. The cast definition is removed afterwards; if that
      // removal fails, the warning is logged.
      arrayInitExpression.getValues()[0] = castExpression.getValues()[0];
      try {
        removeCfe(graph, (ControlFlowElement)definition);
      } catch (CfeRemovalException e) {
        Logger.INSTANCE.warn(e);
        continue;
      }
    }
  }


  // Walks forward and, for each ScopeEnd whose scope has no members, removes it with the exception
  // blocks of its scope. The scope end must be alone in its block; otherwise an
  // IllegalStateException stops the whole pass.
  public static void removeEmptyScopeBlocks(IRWCfg subCfg) {
    final FlowGraphIterator iterator = SequentialFlowGraphIterator.forwardIterator(subCfg);
    while (iterator.hasNext()) {
      final Object cfgElement = iterator.next();
      if (!(cfgElement instanceof ScopeEnd))
        continue;
      final ScopeEnd endElement = (ScopeEnd)cfgElement;
      if (endElement.getScope().getMembers().length != 0)
        continue;

      if (!UExceptionBlock.isTheOnlyElementInBlock(endElement)) {
        throw new IllegalStateException("Some previous or next for the ScopeEnd element is in the same block with it.");
      }

      removeScopeEnd(subCfg, endElement);
    }
  }

  // Guards each `x = new T` inside a try block whose catch handles an allocation failure: an if on
  // an unknown boolean is placed before the definition, with the definition on one branch and a
  // throw of an unknown value of the caught type on the other. Matches are gathered first, so the
  // graph does not change while it is being scanned.
  public static void addThrowStatementForAllocationOperations(IRWCfg subCfg) {
    // Collect the matching elements first, then change the graph
    final Map<IControlFlowElement, IModelGeneralType> matchingElements =
      new LinkedHashMap<IControlFlowElement, IModelGeneralType>();
    for (IControlFlowElement element : subCfg) {
      IModelGeneralType thrownType = isDefinitionWithAllocationWhichCanThrowAndCatch(element);
      if (thrownType != null) {
        matchingElements.put(element, thrownType);
      }
    }

    for (Map.Entry<IControlFlowElement, IModelGeneralType> entry : matchingElements.entrySet()) {
      // isDefinitionWithAllocationWhichCanThrowAndCatch accepts any ISingleDefinition, but this
      // cast requires each match to be a Definition.
      final Definition definition = (Definition)entry.getKey();

      // Unknown boolean condition
      UnknownTypedValue unknown = new UnknownTypedValue(
        definition.getDefinedVariable().getType().getLanguageDialect().getPrimitiveBoolean());

      // throw an unknown value of the caught type
      UnknownTypedValue thrown = new UnknownTypedValue(entry.getValue());
      // The throw takes the definition's location and block, so it belongs to the same try region
      // and its catch blocks.
      final ThrowStatement throwStatement =
        new ThrowStatement(definition.getSourceLocation(), thrown, definition.getChangeableBlock());

      // Insert IF statement between definition and its previous element
      IControlFlowElement[] definitionPrev =
        new IControlFlowElement[definition.getPreviousFlowElements().length];
      // The predecessors are copied before rewiring, because the definition's predecessor array is
      // replaced a few lines below.
      System.arraycopy(definition.getPreviousFlowElements(), 0, definitionPrev, 0, definitionPrev.length);

      // The new if has no source location. Its two branches are the original definition and the
      // new throw.
      final IfStatement ifStatement = new IfStatement(
        null, unknown, definition.getChangeableBlock(), definition, throwStatement);
      throwStatement.setPreviousFlowElements(new IControlFlowElement[]{ifStatement});

      ifStatement.setPreviousFlowElements(definitionPrev);
      // Each former predecessor now points to the if instead of the definition, and the if becomes
      // the definition's only predecessor.
      for (IControlFlowElement previous: definitionPrev) {
        ((ControlFlowElement)previous).replaceNextFlowElement(definition, ifStatement);
      }
      definition.setPreviousFlowElements(new IControlFlowElement[]{ifStatement});
    }
  }

  /**
   * Returns the caught exception type if the element defines a value by a new allocation inside
   * a try block with a catch block for the allocation failure, null otherwise.
   */
  private static IModelGeneralType isDefinitionWithAllocationWhichCanThrowAndCatch(
    final IControlFlowElement element) {
    if (!(element instanceof ISingleDefinition))
      return null;
    final IExpression rhs = ((ISingleDefinition)element).getDefiningExpression();
    // Only allocations made with Operator.NEW qualify; other allocation operators return null.
    if (!(rhs instanceof AllocationExpression)
      || !Operator.NEW.equals(((AllocationExpression)rhs).getOperator())) {
      return null;
    }

    // Walks outward from the innermost containing exception block; the first try block with a
    // matching catch decides, so inner handlers take precedence.
    for (IExceptionBlock block = element.getContainingBlock(); block != null; block =
      block.getContainingBlock()) {
      if (block instanceof ITryBlock) {
        final ITryBlock tryBlock = (ITryBlock)block;
        ICatchBlock[] catchBlocks = tryBlock.getCatchBlocks();
        for (ICatchBlock catchBlock : catchBlocks) {
          for (IModelGeneralType caughtType : catchBlock.getCaughtTypes()) {
            // Reference and const qualifiers are stripped so that, for example, a `const
            // std::exception&` parameter compares by the plain name std::exception.
            caughtType = UModelGeneralType.stripRefAndConst(caughtType);
            // A catch-all block, or a catch of std::bad_alloc or std::exception, handles a failed
            // `new`; the stripped caught type is returned for the throw.
            if (catchBlock.isCatchAll() ||
                "std::bad_alloc".equals(caughtType.getName()) || //NON-NLS-L
                "std::exception".equals(caughtType.getName())) { //NON-NLS-L
              return caughtType;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Removes the scope end together with the exception blocks of its scope.
   * @return true if the Scope end is successfully removed.
   */
  public static boolean removeScopeEnd(IRWCfg subCfg, ScopeEnd scopeEnd) {
    // The scope end's own block must be a finally block; its try block is then found by walking
    // outward from the try leader's block to the block that owns that try, compared by identity.
    ChangeableBlock finallyBlockToDelete = scopeEnd.getChangeableBlock();
    IExceptionBlock exceptionBlock = finallyBlockToDelete.getExceptionBlock();
    if (!(exceptionBlock instanceof FinallyBlock)) {
      return false;
    }
    final FinallyBlock finallyBlock = (FinallyBlock)exceptionBlock;

    final TryBlock tryBlock = (TryBlock)finallyBlock.getTryBlock();

    ChangeableBlock scopeBlockToDelete = tryBlock.getLeader().getChangeableBlock();
    while (scopeBlockToDelete != null && scopeBlockToDelete.getExceptionBlock() != tryBlock) {
      scopeBlockToDelete = scopeBlockToDelete.getContainingBlock();
    }
    // If no enclosing block owns the try, nothing has been changed yet and false is returned.
    if (scopeBlockToDelete == null) {
      return false;
    }


    // Remove the scope end
    try {
      // The scope end is removed before any block is touched, so a failed removal leaves the scope
      // and its blocks as they were.
      removeCfe(subCfg, scopeEnd);
    } catch (CfeRemovalException e) {
      Logger.INSTANCE.warn(e);
      return false;
    }

    // Remove the scope
    final ChangeableLocalScope scope = (ChangeableLocalScope)scopeEnd.getScope();
    scope.setUnused();

    // Both the try and the finally exception blocks are detached from their changeable blocks,
    // undoing the wrapping that the scope had added.
    scopeBlockToDelete.removeExceptionBlock();
    finallyBlockToDelete.removeExceptionBlock();

    return true;
  }

  // Points each JumpInFlow at its jump target. Elements with no jump element keep their current
  // successor.
  public static void updateJumpInFlows(IRWCfg graph) {
    for (IControlFlowElement cfe : graph) {
      if (!(cfe instanceof JumpInFlow)) {
        continue;
      }
      final JumpInFlow jumpInFlow = (JumpInFlow)cfe;
      if (jumpInFlow.getJumpElement() != null) {
        jumpInFlow.setNextFlowElement(jumpInFlow.getJumpElement());
      }
    }
  }

  // Removes NoOp elements that carry nothing. A NoOp is kept when it leads or ends an exception
  // block, has a source line differing from its neighbours, adds accessed values or used methods,
  // or holds an if branch or switch layout together as checked below.
  public static void removeNoOps(IRWCfg graph) {
    for (IControlFlowElement cfe : graph) {
      if (!(cfe instanceof NoOp)) {
        continue;
      }
      if (UExceptionBlock.isBlockLeaderOrTerminal(cfe)) {
        continue;
      }
      final NoOp noOp = (NoOp)cfe;
      final IControlFlowElement nextFlowElement = noOp.getNextFlowElement();
      if (hasImportantSourceRange(noOp)
          || noOp.getAdditionalAccessedValues().length > 0
          || noOp.getAdditionalUsedMethods().length > 0) {
        continue;
      }

      // Keep noops that link one branch of an unflagged if statement to its other branch
      final IControlFlowElement[] aPreviousCfes = cfe.getPreviousFlowElements();
      boolean isSimpleIfStatement = false;
      IControlFlowElement previousElement = null;
      // Only the first if statement among the predecessors is examined; an if flagged as a loop
      // condition is not treated as a simple if.
      for (int i = 0; i < aPreviousCfes.length; i++) {
        previousElement = aPreviousCfes[i];
        if (previousElement instanceof IfStatement) {
          isSimpleIfStatement = !UCfeFlags.testFlag(previousElement, UCfeFlags.LOOP_CONDITION);
          break;
        }
      }
      if (previousElement != null && isSimpleIfStatement) {
        final IControlFlowElement thenElem =
            ((IfStatement)previousElement).getThenFlowElement();
        final IControlFlowElement elseElem =
            ((IfStatement)previousElement).getElseFlowElement();
        final IControlFlowElement[] nextElems = cfe.getPossibleNextFlowElements();
        // Kept when it has no successor, or when it links one branch of the if to the other, as in
        // then to noop to else. Removing it would make the if's then and else point at the same
        // element. Note that && binds tighter than ||.
        if (nextElems.length == 0 || cfe.equals(thenElem) && nextElems[0].equals(elseElem)
            || cfe.equals(elseElem) && nextElems[0].equals(thenElem)) {
          continue;
        }
      }

      // Keep noops after a switch statement unless they lead to a flagged element
      // that is neither the default nor a case clause leader
      SwitchStatement switchStatement = null;
      for (int i = 0; i < aPreviousCfes.length; i++) {
        if (aPreviousCfes[i] instanceof SwitchStatement) {
          switchStatement = (SwitchStatement) aPreviousCfes[i];
          break;
        }
      }
      if (switchStatement != null) {
          // Kept when the successor is the default element, is not flagged INSIDE_SWITCH_FLAGS, or
          // leads a case clause; the successor is compared by identity.
          if (nextFlowElement == switchStatement.getDefaultFlowElement() ||
              !UCfeFlags.testFlag(nextFlowElement, UCfeFlags.INSIDE_SWITCH_FLAGS) ||
              UControlFlowElement.isCaseClauseLeader(switchStatement, nextFlowElement)) {
            continue;
          }
      }

      // A refused removal is only logged at debug level, and the NoOp stays.
      try {
        removeCfe(graph, (ControlFlowElement)cfe);
      } catch (CfeRemovalException e) {
        Logger.INSTANCE.debug("NoOp can't be removed");
      }
    }
  }

  // Clears INSIDE_SWITCH_FLAGS from every element. removeNoOps reads this flag, so if it ran after
  // this pass it would keep every NoOp that follows a switch.
  public static void removeTemporaryFlags(IRWCfg graph) {
    for (IControlFlowElement cfe : graph) {
      if (UCfeFlags.testFlag(cfe, UCfeFlags.INSIDE_SWITCH_FLAGS)) {
          UCfeFlags.setFlag((ControlFlowElement) cfe, UCfeFlags.INSIDE_SWITCH_FLAGS, false);
      }
    }
  }

  // Unlinks an element and connects its predecessors to its successors. Returns without change
  // when addTerminalReplacements refuses, and throws when the leader has several successors or
  // when an element without successors has a predecessor that is not a SimpleFlowElement. The
  // leader and terminal sets of the graph and of each enclosing exception block are updated
  // afterwards.
  public static void removeCfe(IRWCfg graph, ControlFlowElement cfe) throws CfeRemovalException {
    if (!addTerminalReplacements(cfe)) {
      return;
    }

    IControlFlowElement[] aNextCfes = cfe.getPossibleNextFlowElements();
    // The leader is compared by identity; with several successors there would be no single new
    // leader to take its place.
    if (cfe == graph.getLeader() && aNextCfes.length > 1) {
      throw new CfeRemovalException("Can't remove leader '" + cfe + "' because it has several next elements.");
    }

    IControlFlowElement[] aPreviousCfes = cfe.getPreviousFlowElements();
    if (aNextCfes.length == 0) {
      //if cfe does not have next cfe, then previous cfe should be simple one and we need to set
      //its next pointer to NULL.
      for (int i = 0; i < aPreviousCfes.length; i++) {
        IControlFlowElement previousCfe = aPreviousCfes[i];
        if (!(previousCfe instanceof SimpleFlowElement)) {
          throw new CfeRemovalException("Can't remove element '" + cfe + "' because previous element '"
              + previousCfe + "' is not simple one.");
        }
      }
      // All predecessors are checked before any is changed, so a refusal leaves the graph
      // untouched.
      for (int i = 0; i < aPreviousCfes.length; i++) {
        ((SimpleFlowElement)aPreviousCfes[i]).setNextFlowElement(null);
      }
      // The removed element leaves the terminal set, and its predecessors that can be terminals
      // join it, since they now end their paths.
      removeFromTerminals(graph, cfe, aPreviousCfes);
    } else {
      // new previous for the next element, which could be several
      boolean noPreviousElements = aPreviousCfes.length == 0;
      for (int j = 0; j < aNextCfes.length; j++) {
        ControlFlowElement nextCfe = (ControlFlowElement)aNextCfes[j];
        if (noPreviousElements) {
          nextCfe.removePreviousElement(cfe);
        }
        for (int i = 0; i < aPreviousCfes.length; i++) {
          removeCfe((ControlFlowElement)aPreviousCfes[i], cfe, nextCfe);
        }
      }
    }
    // The leader is moved only after relinking; for a single successor, removeLeader also drops
    // the successor's back-link to the removed leader.
    removeLeader(graph, cfe, aNextCfes);
    // Walks every enclosing changeable block; each exception block found is cast to IRWCfg so its
    // leader and terminal set can be updated the same way as the graph's.
    for (ChangeableBlock changeableBlock = cfe.getChangeableBlock();
       changeableBlock != null;
       changeableBlock = changeableBlock.getContainingBlock()) {

      IRWCfg containingBlock = (IRWCfg)changeableBlock.getExceptionBlock();
        if (containingBlock != null) {
          removeLeader(containingBlock, cfe, aNextCfes);
          containingBlock.getTerminalsCollection().remove(cfe);
        }
    }
  }

  // Puts replacingElement where originalElement was: it takes the original's predecessors, its
  // successor (null unless the original is a SimpleFlowElement), its block and its loop
  // descriptor, and replaces it as leader or terminal in the graph and in the enclosing exception
  // blocks.
  public static void replaceGraphElement(IRWCfg graph, ControlFlowElement originalElement,
          SimpleFlowElement replacingElement) {

    ChangeableBlock changeableBlock = originalElement.getChangeableBlock();
    ControlFlowElement nextElement;
    if (originalElement instanceof SimpleFlowElement) {
      nextElement = (ControlFlowElement)((SimpleFlowElement)originalElement).getNextFlowElement();
    } else {
      nextElement = null;
    }

    IControlFlowElement[] previousElements = originalElement.getPreviousFlowElements();
    replacingElement.setNextFlowElement(nextElement);
    replacingElement.setPreviousFlowElements(previousElements);

    if (nextElement != null) {
      // Neighbours are rewired in both directions, so links forward and backward agree on the new
      // element.
      nextElement.replacePreviousElement(originalElement, replacingElement);
    }
    for (int i = 0; i < previousElements.length; i++) {
      ((ControlFlowElement)previousElements[i]).replaceNextFlowElement(originalElement, replacingElement);
    }

    replacingElement.setChangeableBlock(changeableBlock);
    ChangeableBlock block = changeableBlock;
    // Climbs enclosing blocks while their exception block is an IRWCfg, stopping at the first
    // block that has none.
    while (block.getExceptionBlock() instanceof IRWCfg) {
      replaceInLeaderAndTerminals((IRWCfg) block.getExceptionBlock(), originalElement, replacingElement);
      block = block.getContainingBlock();
    }
    replaceInLeaderAndTerminals(graph, originalElement, replacingElement);

    replacingElement.setLoopDescriptor(originalElement.getLoopDescriptor());
  }

  // Both locations are known and refer to the same line of the same file
  private static boolean areReferringToSame(SourceLocation sourceLocation1,
                                            SourceLocation sourceLocation2) {
    // A missing location never matches, even when both are missing.
    if (sourceLocation1 == null || sourceLocation2 == null) {
      return false;
    }
    return sourceLocation1.getFile().equals(sourceLocation2.getFile())
        && sourceLocation1.getStartLine() == sourceLocation2.getStartLine();
  }

  /**
   * Checks whether the source location of the CFE differs from the locations of the following
   * CFEs in both the forward and the backward direction.
   *
   * @param cfe The CFE to be checked.
   */
  private static boolean hasImportantSourceRange(ISimpleFlowElement cfe) {
    // An element without a location is never important.
    SourceLocation elementLocation = cfe.getSourceLocation();
    if (elementLocation == null) {
      return false;
    }
    if (importantSourceRangeEquals(cfe, elementLocation, ForwardCfeIterationDirection.INSTANCE)) {
      return false;
    }
    if (importantSourceRangeEquals(cfe, elementLocation, BackwardCfeIterationDirection.INSTANCE)) {
      return false;
    }
    return true;
  }

  // Returns true when every following element in the direction, looking through elements without a
  // location to the ones after them, refers to the same file and line. An element with no
  // following elements yields true.
  private static boolean importantSourceRangeEquals(IControlFlowElement cfe,
                                                    SourceLocation sourceLocation,
                                                    ICfeIterationDirection direction) {
    for (IControlFlowElement followingCfe : direction.getFollowingElements(cfe)) {
      SourceLocation followingSourceLocation = followingCfe.getSourceLocation();
      if (followingSourceLocation != null) {
        if (!areReferringToSame(sourceLocation, followingSourceLocation)) {
          return false;
        }
      } else {
        // Recursively check if possible CFEs have the same source range
        if (!importantSourceRangeEquals(followingCfe, sourceLocation, direction)) {
          return false;
        }
      }
    }
    return true;
  }

  private static void replaceInLeaderAndTerminals(IRWCfg graph,
          IControlFlowElement oldElement, SimpleFlowElement newElement) {

    // The leader is compared by identity. In the terminal set, the new element is added only when
    // the old one was present, so it becomes a terminal exactly where the old one was.
    if (graph.getLeader() == oldElement) {
      graph.setLeader(newElement);
    }

    Collection<IPossibleTerminal> terminals = graph.getTerminalsCollection();
    if (terminals.remove(oldElement)) {
      terminals.add(newElement);
    }
  }

  // Before a terminal of an exception block is removed, its predecessors become terminals of that
  // block and of each enclosing block where the element is also a terminal. Returns true when no
  // change is needed (no block, not a terminal, or alone in its block) or once the change is done,
  // and false after logging when a predecessor cannot be a terminal; removeCfe then does nothing.
  private static boolean addTerminalReplacements(IControlFlowElement possibleTerminal) {
    IExceptionBlock containingBlock = possibleTerminal.getContainingBlock();
    if (containingBlock == null || !UExceptionBlock.isBlockTerminal(possibleTerminal, containingBlock) ||
        UExceptionBlock.isTheOnlyElementInBlock(possibleTerminal)) {
      return true;
    }

    IControlFlowElement[] previousElements = possibleTerminal.getPreviousFlowElements();
    int length = previousElements.length;
    for (int i = 0; i < length; i++) {
      if (!(previousElements[i] instanceof IPossibleTerminal)) {
        Logger.INSTANCE.warn("Can't remove element because it is a terminal "
            + "and one of it's previous elements is not IPossibleTerminal.");
        return false;
      }
    }
    // The first block is known to have the element as a terminal, so the loop body runs at least
    // once. A predecessor outside a block throws IllegalStateException.
    do {
      for (int i = 0; i < length; i++) {
        IControlFlowElement previousElement = previousElements[i];
        if (!UExceptionBlock.contains(containingBlock, previousElement)) {
          throw new IllegalStateException("Can't add element as a terminal to the block: "
              + "the element is not contained by this block.");
        }
        ((IRWCfg) containingBlock).addTerminal((IPossibleTerminal)previousElement);
      }
      containingBlock = containingBlock.getContainingBlock();
    } while (containingBlock != null && UExceptionBlock.isBlockTerminal(possibleTerminal, containingBlock));

    return true;
  }

  // Drops the removed element from the terminal set and adds each predecessor that can be a
  // terminal, since those now end their paths.
  private static void removeFromTerminals(IRWCfg graph, ControlFlowElement cfe,
          IControlFlowElement[] aPreviousCfes) {

    Collection<IPossibleTerminal> terminals = graph.getTerminalsCollection();
    terminals.remove(cfe);

    for (int i = 0; i < aPreviousCfes.length; i++) {
      if (aPreviousCfes[i] instanceof IPossibleTerminal) {
        terminals.add((IPossibleTerminal)aPreviousCfes[i]);
      }
    }
  }

  // With one successor, that successor becomes the leader and loses its back-link to the old one;
  // with none, the graph has no leader. With several, the leader stays as it is; removeCfe refuses
  // that case for the main graph before any relinking.
  private static void removeLeader(IRWCfg graph, ControlFlowElement cfe,
          IControlFlowElement[] aNextCfes) {
     // Move the leader on if the removed element was the leader.
    if (graph != null && (cfe == graph.getLeader())) {
      if (aNextCfes.length == 0) {
        graph.setLeader(null);
      } else if (aNextCfes.length == 1) {
        ControlFlowElement nextCfe =  (ControlFlowElement)aNextCfes[0];
        nextCfe.removePreviousElement(cfe);
        graph.setLeader(nextCfe);
      }
    }
  }

  // Splices one predecessor and one successor around cfe, updating both directions.
  private static void removeCfe(ControlFlowElement previousCfe, ControlFlowElement cfe,
          ControlFlowElement nextCfe) {
    nextCfe.replacePreviousElement(cfe, previousCfe);
    previousCfe.replaceNextFlowElement(cfe, nextCfe);
  }

  // Replaces one occurrence of the temporary inside the element, trying in turn a definition, a
  // method call (only when bProcessMethodCalls is set), a switch control value and a return or
  // throw value. It stops at the first replacement and reports whether one happened; the helpers
  // compare by identity. Example: for `y = t` with `x + 1` as the new expression, the definition
  // becomes `y = x + 1`.
  static boolean substituteTmpVariable(ControlFlowElement cfe, TemporaryVariable tmpVariable,
          IExpression newExpression, boolean bProcessMethodCalls) {

    // a typed new expression must have the same type as the temporary
    if (newExpression instanceof ITyped &&
        !UModelGeneralType.binaryEqualTypes(tmpVariable.getType(), ((ITyped)newExpression).getType())) {
      return false;
    }

    if (cfe instanceof Definition) {
      if (substituteDefinition((Definition)cfe, tmpVariable, newExpression)) {
        return true;
      }
    }

    // target object or parameters of a method call
    if (bProcessMethodCalls && (cfe instanceof MethodCall)) {
      if (substituteMethodCall((MethodCall)cfe, tmpVariable, newExpression)) {
        return true;
      }
    }

    if (cfe instanceof SwitchStatement
        && substituteSwitchStatement((SwitchStatement)cfe, tmpVariable, newExpression)) {
          return true;
        }

    if (cfe instanceof ControlFlowTerminalStatement
        && substituteTerminalStatement((ControlFlowTerminalStatement)cfe, tmpVariable, newExpression)) {
          return true;
        }

    return false;
  }

  // A result that is the temporary itself is replaced only by a simple expression; otherwise the
  // temporary is searched for inside the result, such as a pointer dereference or an array index.
  private static boolean substituteTerminalStatement(ControlFlowTerminalStatement terminal,
          IExpression oldExpression, IExpression newExpression) {

    ISimpleExpression resultExpression = getResultExpression(terminal);
    if (resultExpression == null) {
      return false;
    }

    if (newExpression instanceof ISimpleExpression && resultExpression == oldExpression) {
      return setResultExpression(terminal, (ISimpleExpression)newExpression);
    }

    return substituteSimpleExpression(resultExpression, oldExpression, newExpression);
  }

  // Any terminal that is not a throw is cast to ReturnStatement.
  private static ISimpleExpression getResultExpression(ControlFlowTerminalStatement terminal) {
    if (terminal instanceof ThrowStatement) {
      return ((ThrowStatement)terminal).getThrownValue();
    }
    return ((ReturnStatement)terminal).getReturnedValue();
  }

  private static boolean setResultExpression(ControlFlowTerminalStatement terminal,
      ISimpleExpression expression) {

    // A throw needs a typed value; an untyped replacement returns false and leaves the throw
    // unchanged.
    if (terminal instanceof ThrowStatement) {
      if (!(expression instanceof ITyped)) {
          return false;
      }
      ((ThrowStatement)terminal).setThrownValue((ITyped)expression);
    } else {
      ((ReturnStatement)terminal).setReturnedValue(expression);
    }
    return true;
  }

  private static boolean substituteSwitchStatement(SwitchStatement switchStatement,
          IExpression oldExpression, IExpression newExpression) {

    // A switch without a control value has nothing to replace.
    ISimpleExpression controlValue = switchStatement.getControlValue();
    if (controlValue == null) {
      return false;
    }

    if (newExpression instanceof ISimpleExpression && controlValue == oldExpression) {
      switchStatement.setControlValue((ISimpleExpression)newExpression);
      return true;
    }

    return substituteSimpleExpression(controlValue, oldExpression, newExpression);
  }

  private static boolean substituteDefinition(Definition definition,
          IExpression oldExpression, IExpression newExpression) {

    // y = temp --> y = expression
    IExpression definingExpression = definition.getDefiningExpression();
    // When the whole right-hand side is the temporary, any expression may replace it, including a
    // compound one; the type check in substituteTmpVariable is its only guard.
    if (definingExpression == oldExpression) {
      definition.setDefiningExpression(newExpression);
      return true;
    }

    // y = (expression)temp;
    if (definingExpression instanceof  SimpleExpression
        && substituteSimpleExpression((SimpleExpression)definingExpression, oldExpression, newExpression)) {
          return true;
        }

    // expression(temp) -> y = ((a + b) + temp);
    if (definingExpression instanceof OperatorExpression) {
      OperatorExpression operatorExpression = (OperatorExpression)definingExpression;
      ISimpleExpression[] aOperands = operatorExpression.getValues();
      // Operands are replaced in the array returned by getValues(), so the operator expression
      // changes in place.
      if (substituteSimpleExpressionArray(aOperands, oldExpression, newExpression)) {
        return true;
      }
    }

    // expression(temp) -> a[temp] = expression;
    ILValue definedVariable = definition.getDefinedVariable();
    // Finally the temporary is looked for inside the written location, such as the index in `a[t]
    // = ...`.
    if (substituteSimpleExpression(definedVariable, oldExpression, newExpression)) {
      return true;
    }
    return false;
  }

  private static boolean substituteMethodCall(MethodCall methodCall,
          IExpression oldExpression, IExpression newExpression) {

    // The target object is replaced only by a typed expression; otherwise the parameters are
    // searched, and they are changed in place in their array.
    if (newExpression instanceof ITyped && methodCall.getTargetObject() == oldExpression) {
      methodCall.setTargetObject((ITyped)newExpression);
      return true;
    }

    ISimpleExpression[] parameters = methodCall.getParameters();
    if (substituteSimpleExpressionArray(parameters, oldExpression, newExpression)) {
      return true;
    }

    return false;
  }

  // Stops at the first operand that matches, so in `t * t` only the first `t` is replaced by a
  // single call.
  private static boolean substituteSimpleExpressionArray(ISimpleExpression[] aValues,
          IExpression oldExpression, IExpression newExpression) {

    for (int i = 0; i < aValues.length; i++) {
      ISimpleExpression operand = aValues[i];

      if (newExpression instanceof ISimpleExpression && operand == oldExpression) {
        aValues[i] = (SimpleExpression)newExpression;
        return true;
      }

      if (substituteSimpleExpression(operand, oldExpression, newExpression)) {
        return true;
      }
    }
    return false;
  }

  // Only pointer dereferences and array accesses are searched; any other simple expression returns
  // false.
  private static boolean substituteSimpleExpression(ISimpleExpression simpleExpression,
          IExpression oldExpression, IExpression newExpression) {

    // *p
    if (simpleExpression instanceof PointerDeref
          && substitutePointerDeref((PointerDeref)simpleExpression, oldExpression, newExpression)) {
        return true;
      }

    // b[x]
    if (simpleExpression instanceof ArrayElementAccess
          && substituteArrayElementAccess((ArrayElementAccess)simpleExpression, oldExpression, newExpression)) {
      return true;
    }

    return false;
  }

  private static boolean substituteArrayElementAccess(ArrayElementAccess element,
          IExpression oldExpression, IExpression newExpression) {

    if (!(newExpression instanceof ITyped)) {
      return false;
    }
    // The index is replaced when it is the temporary and is searched recursively otherwise, so in
    // `a[b[t]]` the inner `t` is found through `b[t]`.
    ITyped index = element.getIndex();
    if (index == oldExpression) {
      element.setIndex((ITyped)newExpression);
      return true;
    }

    return substituteSimpleExpression(index, oldExpression, newExpression);
  }

  private static boolean substitutePointerDeref(PointerDeref pointerDeref,
          IExpression oldExpression, IExpression newExpression) {

    // The pointer must stay an lvalue, so a replacement that is not an ILValue leaves `*t`
    // unchanged.
    if (!(newExpression instanceof ILValue)) {
      return false;
    }

    ILValue pointer = pointerDeref.getPointer();
    if (pointer == oldExpression) {
      pointerDeref.setPointer((ILValue)newExpression);
      return true;
    }

    return substituteSimpleExpression(pointer, oldExpression, newExpression);
  }

  // Checked exception through which removeCfe refuses a removal, built from a message or wrapping
  // a LanguageModelException.
  public static class CfeRemovalException extends Exception {

    private static final long serialVersionUID = -9187791803961750380L;

    public CfeRemovalException(String sMessage) {
      super(sMessage);
    }

    public CfeRemovalException(LanguageModelException cause) {
      super(cause);
    }
  }

  // When the graph ends in exactly one terminal, a return with no value and no source location,
  // and that return is not the leader, it is removed; removeCfe then makes its predecessors the
  // terminals.
  public static void removeRedundantReturnStatement(final IRWCfg subCfg) {
    final IPossibleTerminal[] aTerminals = subCfg.getTerminals();
    if (aTerminals.length == 1) {
      final IPossibleTerminal terminal = aTerminals[0];

      if (terminal instanceof ReturnStatement) {
        final ReturnStatement returnStatement = (ReturnStatement)terminal;
        if ((returnStatement.getSourceLocation() == null) && (returnStatement.getReturnedValue() == null)) {
          if (returnStatement != subCfg.getLeader()) {
            try {
              USubCfg.removeCfe(subCfg, returnStatement);
            } catch (final CfeRemovalException e) {
              Logger.INSTANCE.warn(e);
            }
          }
        }
      }
    }
  }

  // Runs the remover under a profiling meter; stop() sits in finally so the timing ends even when
  // processing throws.
  public static void removeRedundantTemporaryVariables(IRWCfg subCfg) {
    _REMOVE_REDUNDANT_TMP_VARS.start();
    try {
      UnnecessaryTemporariesRemover.processCFG(subCfg);
    } finally {
      _REMOVE_REDUNDANT_TMP_VARS.stop();
    }
  }

  // The meter is named after this class and method, so its timings are reported under that name.
  private static final PerformanceMeter _REMOVE_REDUNDANT_TMP_VARS
    = UProfiler.getMeter(USubCfg.class.getSimpleName() + ".removeRedundantTemporaryVariables");

  // For each definition of a temporary from an lvalue, replaces later uses with that lvalue and
  // removes the temporary when nothing else touches it.
  public static void simplifyAndRemoveTemporaryVariables(IRWCfg subCfg) {
    for (IControlFlowElement elem: subCfg) {
      if (elem instanceof ISingleDefinition) {
        simplifyAndRemoveTemporaryVariable(subCfg, (ISingleDefinition)elem);
      }
    }
  }

  // Only a temporary defined directly from an ILValue, such as a variable, is handled; computed
  // values are left to UnnecessaryTemporariesRemover.
  private static void simplifyAndRemoveTemporaryVariable(IRWCfg subCfg, ISingleDefinition definition) {
    ILValue definedVariable = definition.getDefinedVariable();
    IExpression definingExpression = definition.getDefiningExpression();
    if (definedVariable instanceof TemporaryVariable && definingExpression instanceof ILValue) {
      simplifyAndRemoveTemporaryVariable(subCfg,
              (TemporaryVariable) definedVariable,
              (ControlFlowElement) definition,
              (ILValue) definingExpression);
    }
  }

  // Walks the straight chain after the definition, while each step has one successor with one
  // predecessor, replacing the temporary with the lvalue. A destructor call on the temporary is
  // remembered instead of rewritten. Example: `t = x; y = t + 1; z = t` gives `y = x + 1; z = x`,
  // after which `t = x` is removed. In `y = t + t` only one `t` is replaced, so the later scan
  // still sees `t` and keeps it.
  private static void simplifyAndRemoveTemporaryVariable(IRWCfg subCfg, TemporaryVariable tmp,
          ControlFlowElement tmpDefinition, ILValue definingExpression) {
    MethodCall tempDestructorCall = null;
    ControlFlowElement next = tmpDefinition;
    while (true) {
      IControlFlowElement[] nexts = next.getPossibleNextFlowElements();
      if (nexts.length < 1 || nexts.length > 1) {
        break;
      }
      if (nexts[0].getPreviousFlowElements().length != 1) {
        break;
      }
      next = (ControlFlowElement) nexts[0];

      // The walk stops at an element that writes the lvalue itself, since after that the temporary
      // and the lvalue may hold different values; that element is not rewritten.
      if (next instanceof ISingleDefinition && ((ISingleDefinition)next).getDefinedVariable() == definingExpression) {
        break;
      }

      if (next instanceof MethodCall &&
          UFlags.isDestructor(((MethodCall)next).getTargetMethod().getFlags()) &&
          ((MethodCall)next).getTargetObject() == tmp) {
        tempDestructorCall = (MethodCall) next;
      } else {
        // Method calls are included here, so call targets and parameters are rewritten too.
        substituteTmpVariable(next, tmp, definingExpression, true);
      }
    }

    // Any remaining read or write of the temporary, outside its definition and destructor call,
    // keeps the definition and the variable.
    for (IControlFlowElement elem: subCfg) {
      if (elem == tmpDefinition || elem == tempDestructorCall) {
        continue;
      }
      for (ISimpleExpression expr: elem.getAccessedValues()) {
        if (expr == tmp) {
          return;
        }
      }
      if (elem instanceof ISingleDefinition && ((ISingleDefinition)elem).getDefinedVariable() == tmp) {
        return;
      }
    }
    removeTemporaryVariableDefinitionFromCfg(subCfg, tmp, tmpDefinition, tempDestructorCall);
  }

  // Removes a temporary whose definition feeds only the element right after it, by folding the
  // definition into that element. Passes repeat until one removes nothing.
  private static class UnnecessaryTemporariesRemover {

    /**
     * Definitions and destructor calls already removed, so later passes skip them even if the
     * iterator still yields them.
     */
    private final Set<IControlFlowElement> _removedElements = new HashSet<IControlFlowElement>();
    private final IRWCfg _cfg;

    private UnnecessaryTemporariesRemover(IRWCfg cfg) {
      _cfg = cfg;
    }

    /**
     * The empty loop body is intended: each call is a full forward pass, repeated while the
     * previous pass removed something.
     */
    public static void processCFG(IRWCfg subCfg) {
      UnnecessaryTemporariesRemover remover = new UnnecessaryTemporariesRemover(subCfg);
      while (remover.processCFEs(SequentialFlowGraphIterator.forwardIterator(subCfg))) {
        // repeat
      }
    }

    /**
     * Gathers every TemporaryVariable among the lvalues reachable from an element's defined
     * variables and accessed values.
     */
    private static class TempValuesCollector implements ILValueVisitor {

      private Set<TemporaryVariable> _temps = new HashSet<TemporaryVariable>();

      @Override
      public void visit(ILValue value) {
        if (value instanceof TemporaryVariable) {
          _temps.add((TemporaryVariable)value);
        }
      }

      private void processCfe(IControlFlowElement element) {
        if (element instanceof IDefinition) {
          ILValue[] definedVariables = ((IDefinition)element).getDefinedVariables();
          for (int i = 0; i < definedVariables.length; i++) {
            definedVariables[i].visitAllLValues(this);
          }
        }
        ISimpleExpression[] accessedValues = element.getAccessedValues();
        for (int i = 0, length = accessedValues.length; i < length; i++) {
          accessedValues[i].visitAllLValues(this);
        }
      }
    }

    /**
     * One pass: each live definition of a temporary without full-scope life gets a container
     * holding its successor, and every later element that touches a tracked temporary is reported
     * to that container. Since a container is created only when its definition is reached, earlier
     * elements are never reported, and a later definition of the same temporary replaces the map
     * entry. Removal is then tried in definition order; true means at least one removal.
     */
    private boolean processCFEs(final Iterator<IControlFlowElement> iterator) {
      boolean bResult = false;
      final LinkedList<CFEInfoContainer> processedElements = new LinkedList<CFEInfoContainer>();
      final Map<TemporaryVariable, CFEInfoContainer> tempToContainerMap =
        new HashMap<TemporaryVariable, CFEInfoContainer>();
      while (iterator.hasNext()) {
        final IControlFlowElement element = iterator.next();
        if (element instanceof IDefinitionCfe && !_removedElements.contains(element)) {
          // Elements implementing IDefinitionCfe are cast to ISingleDefinition, so every such
          // element must define exactly one variable.
          final ISingleDefinition definition = (ISingleDefinition)element;
          final ILValue definedVariable = definition.getDefinedVariable();
          if (definedVariable instanceof TemporaryVariable &&
              !((TemporaryVariable)definedVariable).hasFullScopeLife()) {
            final CFEInfoContainer container = new CFEInfoContainer(definition,
              (ControlFlowElement)definition.getNextFlowElement(), (TemporaryVariable)definedVariable);
            processedElements.add(container);
            tempToContainerMap.put((TemporaryVariable)definedVariable, container);
          }
        }
        // The defining element itself is reported too, but testDependencyFor ignores it.
        TempValuesCollector collector = new TempValuesCollector();
        collector.processCfe(element);
        for (TemporaryVariable temp: collector._temps) {
          if (tempToContainerMap.containsKey(temp)) {
            tempToContainerMap.get(temp).testDependencyFor(element);
          }
        }
      }

      for (CFEInfoContainer cfeInfoContainer : processedElements) {
        if (!_removedElements.contains(cfeInfoContainer._temporaryDefinition)) {
          bResult |= cfeInfoContainer.tryToRemoveDefinition();
        }
      }

      return bResult;
    }

    /**
     * Per-definition record of whether the temporary is used anywhere besides the next element,
     * and of its destructor call if any.
     */
    private class CFEInfoContainer {

      //definition : tmp = some value
      private final ISingleDefinition _temporaryDefinition;
      private MethodCall _definedVariableDestructor = null;
      // n : d = tmp
      private final ControlFlowElement _nextCfe;
      // tmp
      private final TemporaryVariable _definedVariable;
      /**
       * Set when any element other than the definition, its successor or a destructor call touches
       * the temporary; a set flag blocks every fold.
       */
      private boolean _dependencyFound = false;

      public CFEInfoContainer(ISingleDefinition temporaryDefinition, ControlFlowElement nextCfe,
        TemporaryVariable definedVariable) {
        super();
        _temporaryDefinition = temporaryDefinition;
        _nextCfe = nextCfe;
        _definedVariable = definedVariable;
      }

      /**
       * Ignores the definition and its successor. Destructor calls never count as a dependency;
       * only the one whose target is this temporary is remembered so it can be removed with the
       * definition.
       */
      @SuppressWarnings({ "PMD.AvoidDeeplyNestedIfStmts", "PMD.CollapsibleIfStatements" })
      public void testDependencyFor(IControlFlowElement element) {
        if (element == _temporaryDefinition || element == _nextCfe) {
          return;
        }

        boolean destructorIsProcessed = element instanceof MethodCall
            && UFlags.isDestructor(((MethodCall)element).getTargetMethod().getFlags());

        if (destructorIsProcessed
            && (((MethodCall)element).getTargetObject() == _definedVariable)) {
          _definedVariableDestructor = (MethodCall)element;
        }
        if (!destructorIsProcessed) {
          _dependencyFound = true;
        }
      }

      /**
       * Three folds, each requiring a successor with a single predecessor. A call result stored in
       * t followed by `d = t` makes the call write d directly and removes `d = t`. `t = &v; d =
       * *t` becomes `d = v`. Otherwise t is substituted into the successor: `t = a + b; y = t`
       * becomes `y = a + b`. Returns whether a fold was made.
       */
      public boolean tryToRemoveDefinition() {
        IExpression expression = _temporaryDefinition.getDefiningExpression();

        if (_nextCfe != null && _nextCfe.getPreviousFlowElements().length == 1) {
          // A method-call definition whose successor is not a Definition falls through to the
          // general substitution branch.
          if (_nextCfe instanceof Definition
            && (_temporaryDefinition instanceof IMethodCall)) {
            Definition followingDefinition = (Definition)_nextCfe;
            if (!_dependencyFound && _definedVariable.equals(followingDefinition.getDefiningExpression())) {
              // replacing returned value for methodCall
              MethodCall methodCall = (MethodCall)_temporaryDefinition;
              methodCall.setReturnedValueTarget(followingDefinition.getDefinedVariable(),
                UCfeFlags.testFlag(followingDefinition, UCfeFlags.DECLARATION),
                followingDefinition.getSourceLocation());

              // Here the following `d = t` is removed rather than the call, since the call now
              // writes d itself.
              removeVariableAndDefinition(_definedVariable, followingDefinition,
                _definedVariableDestructor);

              return true;
            }
          } else {
            if (!_dependencyFound) {
              if (_nextCfe instanceof Definition
                    && _temporaryDefinition.getDefiningExpression() instanceof UnaryOperatorExpression
                    && (((UnaryOperatorExpression)_temporaryDefinition.getDefiningExpression())
                      .getOperator() == UnaryOperator.ADDRESS)) {
                Definition followingDefinition = (Definition)_nextCfe;
                IExpression nextDefExpression = followingDefinition.getDefiningExpression();
                if (nextDefExpression instanceof PointerDeref
                  && ((PointerDeref)nextDefExpression).getPointer().equals(_definedVariable)) {
                  UnaryOperatorExpression unaryExpression =
                    (UnaryOperatorExpression)_temporaryDefinition.getDefiningExpression();
                  // The dereference of `&v` collapses to v, the operand of the address operator.
                  followingDefinition.setDefiningExpression(unaryExpression.getValues()[0]);
                  removeVariableAndDefinition(_definedVariable, _temporaryDefinition,
                      _definedVariableDestructor);
                  return true;
                }
              }

              // Call targets and parameters in the successor are left alone by this substitution.
              final boolean bProcessMethodCalls = false;
              if (USubCfg.substituteTmpVariable(_nextCfe, _definedVariable, expression, bProcessMethodCalls)) {
                // Predecessors are captured before removal, because removal relinks them to the
                // successor.
                final Collection<IControlFlowElement> previousCfes =
                  Arrays.asList(_temporaryDefinition.getPreviousFlowElements());
                //Take over the source location of the removed definition if the next cfe has none.
                if (_nextCfe.getSourceLocation() == null) {
                  _nextCfe.setSourceLocation(_temporaryDefinition.getSourceLocation());
                }
                //Update flags of the next cfe
                _nextCfe.setFlags(_temporaryDefinition.getFlags() & 0x4000400L | _nextCfe.getFlags());
                if (removeVariableAndDefinition(_definedVariable, _temporaryDefinition, _definedVariableDestructor)) {
                  // Nested pass over only the former predecessors, so a predecessor defining
                  // another temporary is tried at once against its new successor. For example, `t1
                  // = a; t2 = t1 + b; y = t2` collapses step by step to `y = a + b`. Dependencies
                  // are collected only from these elements, and the nested result is not used.
                  processCFEs(previousCfes.iterator());
                  return true;
                }
              }
            }
          }
        }
        return false;
      }
    }

    /**
     * On success the definition and destructor call join _removedElements; a missing destructor is
     * recorded as null.
     */
    private boolean removeVariableAndDefinition(TemporaryVariable variable,
            IDefinitionCfe definition, MethodCall destructorCall) {
      boolean bRemoved
        = removeTemporaryVariableDefinitionFromCfg(_cfg, variable, (ControlFlowElement)definition, destructorCall);
      if (bRemoved) {
        _removedElements.add(definition);
        _removedElements.add(destructorCall);
      }
      return bRemoved;
    }
  }

  private static boolean removeTemporaryVariableDefinitionFromCfg(IRWCfg cfg,
          TemporaryVariable variable, ControlFlowElement definition, MethodCall destructorCall) {

    // The scope must be changeable. The variable leaves its scope before the elements are removed,
    // so if removeCfe throws, the warning is logged, false is returned and the scope change is
    // kept.
    if (!(variable.getScope() instanceof ChangeableLocalScope)) {
      return false;
    }

    ((ChangeableLocalScope)variable.getScope()).removeVariable(variable);
    variable.setScope(null);
    try {
      removeCfe(cfg, definition);
      if (destructorCall != null) {
        // After the destructor call is gone, the try block that owns the finally holding it is
        // detached from its leader's block; the casts require the destructor to sit in a finally
        // block of a TryBlock.
        removeCfe(cfg, destructorCall);
        ((TryBlock)(((FinallyBlock)destructorCall.getChangeableBlock()
            .getExceptionBlock()).getTryBlock())).getLeader().getChangeableBlock()
            .removeExceptionBlock();
      }
      return true;
    } catch (CfeRemovalException e) {
      Logger.INSTANCE.warn(e);
    }
    return false;
  }

  // Orders elements by ascending shortest weighted distance from the path finder.
  private static class CfeComparator implements Comparator<IControlFlowElement> {

    private final CfgShortestWeightPathFinder _pathFinder;

    public CfeComparator(CfgShortestWeightPathFinder pathFinder) {
      _pathFinder = pathFinder;
    }

    @Override
    public int compare(IControlFlowElement cfe1, IControlFlowElement cfe2) {
      return compare(_pathFinder.getDistance(cfe1), _pathFinder.getDistance(cfe2));
    }

    /**
     * Three-way comparison without subtraction, so large distances cannot overflow into the wrong
     * sign.
     */
    private static int compare(int a, int b) {
      return (a < b) ? -1 : ((a == b) ? 0 : 1);
    }
  }

  // Orders each element's predecessors by forward distance, so findDefinition, which always
  // follows the first predecessor, takes the nearest one.
  public static void sortPreviousElements(ICfg subCfg) {
    sortElements(subCfg, false);
  }

  // A graph without a leader is left unsorted. Terminals are rewritten in ascending forward
  // distance, with heavy calls weighted by the path finder's scaling.
  public static void sortTerminals(IRWCfg subCfg) {
    if (subCfg.getLeader() == null) {
      return;
    }

    final CfgShortestWeightPathFinder pathFinder =
        CfgShortestWeightPathFinder.getShortestDistanceProvider(
            subCfg, ForwardCfeIterationDirection.INSTANCE, CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS);
    final Collection<IPossibleTerminal> terminals = subCfg.getTerminalsCollection();
    sortElementsByDistance(terminals, pathFinder);
  }

  public static void sortNextFlowElements(ICfg subCfg) {
    sortElements(subCfg, true);
  }

  // Follows a single path backward, starting at the first terminal and always taking the first
  // predecessor, and returns the first Definition of the variable found on it. Other paths are not
  // searched, and null comes back when the path runs out.
  public static Definition findDefinition(IRWCfg subCfg, TemporaryVariable definedVariable) {
    IControlFlowElement[] elements = subCfg.getTerminals();
    while (elements.length != 0) {
      final IControlFlowElement element = elements[0];
      if (element instanceof Definition) {
        final Definition definition = ((Definition)element);
        if (definedVariable.equals(definition.getDefinedVariable())) {
          return definition;
        }
      }
      elements = element.getPreviousFlowElements();
    }
    return null;
  }

  // Sorts a copy, then clears and refills the collection in that order; Arrays.sort on objects is
  // stable, so elements at equal distance keep their earlier order.
  private static void sortElementsByDistance(Collection<IPossibleTerminal> collectionWithElements,
                                       CfgShortestWeightPathFinder pathFinder) {
    IPossibleTerminal[] elements =
        collectionWithElements.toArray(new IPossibleTerminal[collectionWithElements.size()]);
    Arrays.sort(elements, new CfeComparator(pathFinder));
    collectionWithElements.clear();
    for (int i = 0; i < elements.length; i++) {
      collectionWithElements.add(elements[i]);
    }
  }

  // Successors are sorted by distance measured backward and predecessors by distance measured
  // forward. Elements with fewer than two neighbours are not touched, and a graph without a leader
  // is skipped.
  private static void sortElements(ICfg subCfg, boolean sortNextElements) {
    if (subCfg.getLeader() == null) {
      return;
    }

    ICfeIterationDirection iterationDirection = sortNextElements ?
        BackwardCfeIterationDirection.INSTANCE : ForwardCfeIterationDirection.INSTANCE;
    final CfgShortestWeightPathFinder pathFinder =
        CfgShortestWeightPathFinder.getShortestDistanceProvider(
            subCfg, iterationDirection, CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS);
    final CfeComparator cfeComparator = new CfeComparator(pathFinder);
    for (IControlFlowElement element : subCfg) {
      IControlFlowElement[] nextElements = sortNextElements ?
          element.getPossibleNextFlowElements() : element.getPreviousFlowElements();
      if (nextElements.length > 1) {
        // The array is sorted in place and then written back, through replaceNextFlowElements for
        // successors or setPreviousFlowElements for predecessors.
        Arrays.sort(nextElements, cfeComparator);
        if (sortNextElements) {
          ((ControlFlowElement)element).replaceNextFlowElements(nextElements);
        } else {
          element.setPreviousFlowElements(nextElements);
        }
      }
    }
  }

}
