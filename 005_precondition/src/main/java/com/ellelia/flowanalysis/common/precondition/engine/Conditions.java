/*
 * Keeps an ordered list of conditions for one analysis and edits it in place as new facts arrive.
 * addAll merges incoming conditions. evaluate rewrites stored conditions that mention a new
 * condition's first argument, then runs a ConditionSimplifier over each one.
 * markRelatedConditionsAsNotCompleted flags stored conditions that mention a variable redefined by
 * a path element, and reduce swaps the list for the output of ConditionsReducer. postProcessing
 * hands the current list and the data pack's trace to BoxedTypesReplacement.
 */
package com.ellelia.flowanalysis.common.precondition.engine;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.precondition.argument.ArgumentEvaluator;
import com.ellelia.flowanalysis.common.precondition.argument.ThisReferenceArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.engine.post.BoxedTypesReplacement;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Conditions {

  private IPreconditionSettings _preconditionSettings;
  
  private List<Condition> _listOfConditions;

  private ConditionCreatorDataPack _dataPack;

  public Conditions(IPreconditionSettings preconditionSettings, ConditionCreatorDataPack dataPack) {
    _listOfConditions = new ArrayList<Condition>();
    _preconditionSettings = preconditionSettings;
    _dataPack = dataPack;
  }

  /*
   * Each incoming condition replaces an equal one already in the list and is moved to the end
   */
  public void addAll(List<Condition> conditions) {
    for (Condition condition : conditions) {
      // remove drops only the first element equal by Condition.equals, so adding [A] to [A, B]
      // yields [B, A]. A condition repeated in the incoming list also ends up stored once.
      _listOfConditions.remove(condition);
      _listOfConditions.add(condition);
    }
  }

  public List<Condition> getResults() {
    // Returns the live list, not a copy; reduce later points the field at a new list, so a
    // reference taken before that no longer reflects it.
    return _listOfConditions;
  }

  /**
   * Evaluates the stored conditions against the given one and tries to simplify them.
   */
  public void evaluate(Condition currentCondition) throws PreconditionException {
    Argument subConditionFirstArg = currentCondition.getFirstArgument();
    ArgumentEvaluator evaluator = new ArgumentEvaluator(currentCondition, _preconditionSettings);
    // need to populate new list, because "evaluator.evaluate(condition);" may populate new condition
    for (Condition condition : new ArrayList<Condition>(_listOfConditions)) {
      // With a null first argument nothing is evaluated, but every stored condition still goes
      // through the simplifier below; conditions appended while the loop runs are not visited in
      // this call.
      if (subConditionFirstArg != null && condition.contains(subConditionFirstArg) &&  
          !isEvaluationOfSameThisArgument(currentCondition, condition)) {
        evaluator.evaluate(condition);
      }
      ConditionSimplifier conditionSimplifier = new ConditionSimplifier(condition, _preconditionSettings);
      conditionSimplifier.tryToSimplify();
    }
  }
  
  public void markRelatedConditionsAsNotCompleted(IPathElement element) {
    // Any element that is not an ISingleDefinition gives null here, which yields an empty set and
    // leaves every condition untouched.
    ILValue definedVariable = getDefinedVariable(element);
    
    Set<Condition> conditions = getRelatedConditions(definedVariable);
    
    for(Condition condition : conditions) {
      // Flagged conditions stay in the list.
      condition.markAsIncorrect();
    }
  }

  /**
   * True only when the incoming condition's first argument is a ThisReferenceArgument and its
   * second argument equals the stored condition's first argument; evaluate then leaves that stored
   * condition unevaluated.
   */
  private boolean isEvaluationOfSameThisArgument(Condition incomingCondition, Condition conditionFromList) {
    // for example, condition from list: 'this' != null, incoming condition 'this'.equalsIgnoreCase("something")
    return incomingCondition.getFirstArgument() instanceof ThisReferenceArgument 
        && incomingCondition.getSecondArgument().equals(conditionFromList.getFirstArgument());
  }

  private ILValue getDefinedVariable(IPathElement element) {
    // if we have something like 'int a = a + 2', we should use last defined 'a' !
    if (element instanceof ISingleDefinition) {
      return ((ISingleDefinition)element).getDefinedVariable();
    }
    
    return null;
  }

  private Set<Condition> getRelatedConditions(ILValue definedVariable) {
    if (definedVariable == null) {
      return Collections.emptySet();
    }
    
    Set<Condition> result = new HashSet<Condition>();
    
    for (Condition condition : _listOfConditions) {
      if (condition.contains(definedVariable)) {
        result.add(condition);
      }
    }
    
    return result;
  }

  public void postProcessing() {
    BoxedTypesReplacement.get().postProcess(_listOfConditions, _dataPack.getTrace());
  }

  public void reduce(PreconditionRuleState state) {
    List<Condition> conditions = new ArrayList<Condition>(_listOfConditions);
    
    // Lets start from conditions, that were added last
    Collections.reverse(conditions);

    // The reducer walks the reversed copy, so afterwards the stored list runs newest first, apart
    // from entries moved by duplicate replacement.
    _listOfConditions = new ConditionsReducer(conditions, _preconditionSettings, state).reduce();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("-- conditions --").append(System.lineSeparator());

    for (Condition con : _listOfConditions) {
      sb.append(con.toString()).append(System.lineSeparator());
    }
    return sb.toString();
  }

}
