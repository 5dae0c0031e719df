/*
 * Decides which conditions of a list can be dropped and returns the rest without duplicates.
 * Before any decision it maps every condition to the other conditions related to it under
 * null-check, instanceof, string-equality, rank and method-call rules. A condition is removed when
 * the combined reducer built from a SingleConditionReducer and a ContradictoryConditionsReducer
 * allows it, or when any related condition is itself kept. That test recurses through related
 * conditions with a path-based cycle guard and a memo cache. Survivors are then collapsed by
 * equality ignoring rank, keeping the lowest rank.
 */
package com.ellelia.flowanalysis.common.precondition.engine;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.MethodCallArgumentMatcher;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.kind.ConditionKind;
import com.ellelia.flowanalysis.common.precondition.condition.kind.ExternalUseNonNull;
import com.ellelia.flowanalysis.common.precondition.condition.matcher.VarEqualToStringConstantMatcher;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.condition.utils.UCondition;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConditionsReducer {
  
  private final IConditionReducer _conditionReducer;
  /**
   * Filled once by createRelatedConditionsMap at the start of reduce; createCanBeRemovedValue
   * reads it and expects an entry for every input condition.
   */
  private Map<Condition, List<Condition>> _conditionToRelatedConditions = new HashMap<>();
  private List<Condition> _allConditions;
  /**
   * Memo of removal decisions keyed by Condition equality, so equal conditions share one answer. A
   * value computed while a cycle was cut is cached too, and it depends on which condition the walk
   * started from.
   */
  private Map<Condition, Boolean> _conditionCanBeReducedCache = new HashMap<>();
  private final IPreconditionSettings _settings;
  
  public ConditionsReducer(List<Condition> conditions, IPreconditionSettings settings, PreconditionRuleState state) {
    _allConditions = conditions;
    _settings = settings;
    
    List<IConditionReducer> reducers = new ArrayList<>();
    reducers.add(new SingleConditionReducer(settings, state));
    // Receives the same list object as _allConditions, so contradictions are searched among all
    // input conditions, including ones later dropped.
    reducers.add(new ContradictoryConditionsReducer(conditions, settings));
    

    _conditionReducer = new CompositeConditionReducer(reducers);
  }

  public List<Condition> reduce() {
    _REDUCER.start();
    try {
      // Must run before canBeRemoved, because the removal walk looks up related conditions in the
      // map this fills.
      createRelatedConditionsMap();
      List<Condition> result = new ArrayList<Condition>();
      
      for (Condition condition : _allConditions) {
        if (canBeRemoved(condition)) {
          continue;
        }
        result.add(condition);
      }
      
      result = removeDuplicates(result);
      return result;
    } finally {
      _REDUCER.stop();
    }
  }
  
  /*
   * Conditions can contain elements equal ignoring rank; the one with the lower rank is kept
   */
  private List<Condition> removeDuplicates(List<Condition> allConditions) {
    _REMOVE_DUPLICATES.start();
    try {
      LinkedHashMap<ConditionDupRemoverWrapper, ConditionDupRemoverWrapper> result = new LinkedHashMap<>();
      
      allConditions.stream().forEach(condition -> {
        ConditionDupRemoverWrapper wrapper = new ConditionDupRemoverWrapper(condition);
        ConditionDupRemoverWrapper prevSameWrapper = result.get(wrapper);
        
        if (prevSameWrapper != null) {
          // Only a strictly lower rank replaces the stored entry, so on a tie the earlier
          // condition wins. For conditions equal ignoring rank with ranks 2 then 1, the rank-1 one
          // replaces the first and moves to the end: [A(2), B, A'(1)] gives [B, A'].
          if (prevSameWrapper._condition.getKind().getRank() > condition.getKind().getRank()) {
            // Removing first is needed because put with an equal key keeps the old key object and
            // only swaps the value, while the result is read from keySet.
            result.remove(prevSameWrapper);
            result.put(wrapper, wrapper);
          }
        } else {
          result.put(wrapper, wrapper);
        }
      });
      
      return result.keySet().stream().map(wrapper -> wrapper._condition).collect(Collectors.toList());
    } finally {
      _REMOVE_DUPLICATES.stop();
    }
  }
  
  private void createRelatedConditionsMap() {
    for (Condition condition : _allConditions) {
      List<Condition> relatedConditions = getRelatedConditions(condition);
      _conditionToRelatedConditions.put(condition, relatedConditions);
    }
  }
  
  /**
   * A candidate counts as related when any of these holds: it forms a string-equality pair found
   * by VarEqualToStringConstantMatcher; it is the same condition with a lower rank; for an
   * ExternalUseNonNull kind, its arguments match that kind's method call; or it is an
   * equal-to-null check tied to this instanceof condition. The null-comparison rules below also
   * apply when shouldUtaReduceNullComparison is set.
   */
  private List<Condition> getRelatedConditions(Condition condition) {
    List<Condition> relatedConditions = new ArrayList<Condition>();
    boolean bIsNotEqualToNullCondition = UCondition.isNotEqualToNullCondition(condition, _settings);
    Argument conditionFirstArg = condition.getFirstArgument();
    ConditionOperator operator = condition.getConditionOperator();
    VarEqualToStringConstantMatcher conditionStrEqualtMatcher = new VarEqualToStringConstantMatcher(condition);
    ConditionKind conditionKind = condition.getKind();
    
    for (Condition conditionFromList : _allConditions) {
      // Only equals is skipped, so a candidate that differs just in rank still reaches the rank
      // branch below.
      if (condition.equals(conditionFromList)) {
        continue;
      }
      
      VarEqualToStringConstantMatcher conditionFromListStrEqualtMatcher = new VarEqualToStringConstantMatcher(conditionFromList);
      boolean bCandidateIsEqualToNullCondition;
      
      // The matcher is called with false for this condition and true for the candidate, and both
      // must refer to the same variable argument.
      if (conditionStrEqualtMatcher.match(false) && conditionFromListStrEqualtMatcher.match(true) &&
          conditionStrEqualtMatcher.varArgMatch(conditionFromListStrEqualtMatcher)) {
        relatedConditions.add(conditionFromList);
      } else if (isSecondConditionIsSameAsFirstConditionWithBetterRank(condition, conditionFromList)) {
        relatedConditions.add(conditionFromList);
      } else if (conditionKind instanceof ExternalUseNonNull &&
          isConditionsBasedOnMethodCall(conditionFromList, ((ExternalUseNonNull)conditionKind).getRelatedMethodCall())) {
        relatedConditions.add(conditionFromList);
      } else {
        Argument candiateFirstArg = conditionFromList.getFirstArgument();
        Argument candiateSecondArg = conditionFromList.getSecondArgument();
        bCandidateIsEqualToNullCondition = UCondition.isEqualToNullCondition(conditionFromList, _settings);

        // The candidate may hold this first argument on either side; the operator checked here is
        // this condition's, not the candidate's.
        if ((conditionFirstArg.equals(candiateFirstArg) || conditionFirstArg.equals(candiateSecondArg))  &&
             bCandidateIsEqualToNullCondition && (operator.equals(ConditionOperatorFactory.INSTANCEOF) ||
                operator.equals(ConditionOperatorFactory.NOT_INSTANCEOF))) {
          relatedConditions.add(conditionFromList);
        } else if (_settings.shouldUtaReduceNullComparison()) {
          if (bIsNotEqualToNullCondition) {
            // A candidate on the same first argument counts when it is an instanceof check or an
            // EQUAL against an argument whose kind is Global.
            if (conditionFirstArg.equals(candiateFirstArg) && isNullArgumentPrevented(conditionFromList)) {
              relatedConditions.add(conditionFromList);
            } else if (!condition.equalsIgnoreRank(conditionFromList) &&
                conditionContainsArgumentNoConsiderParameters(conditionFromList, condition.getFirstArgument()) &&
                !isNullCheckBesideNotInstanceofCheck(condition, conditionFromList)) {
              // Otherwise a candidate that is not equal ignoring rank and mentions the argument on
              // either side counts, unless it is a not-instanceof check on that same first
              // argument.
              relatedConditions.add(conditionFromList);
            }
          }
        }
      }
    }
    
    return relatedConditions;
  }

  private boolean conditionContainsArgumentNoConsiderParameters(Condition condition, Argument argument) {
    Argument first = condition.getFirstArgument();
    Argument second = condition.getSecondArgument();
    return first.contains(argument, false) || second.contains(argument, false);
  }

  private boolean isSecondConditionIsSameAsFirstConditionWithBetterRank(Condition first, Condition second) {
    // Lower rank counts as better: a first condition of rank 3 and an equal-ignoring-rank second
    // of rank 1 give true; equal ranks give false.
    return first.equalsIgnoreRank(second)
        && second.getKind().getRank() < first.getKind().getRank();
  }

  /**
   * Checks whether the arguments of the condition match the given method call.
   * 
   * @param condition
   * @param methodCall
   * @return
   */
  private boolean isConditionsBasedOnMethodCall(Condition condition, IMethodCall methodCall) {
    MethodCallArgumentMatcher visitor = new MethodCallArgumentMatcher(methodCall);
    
    Argument first = condition.getFirstArgument();
    Argument second = condition.getSecondArgument();
    

    // match is read only after both arguments have been visited by the same visitor.
    first.accept(visitor);
    second.accept(visitor);
    
    if (visitor.match()) {
      return true;
    }

    return false;
  }

  /**
   * Checks whether the condition from list is a not-instanceof check on the same first argument.
   * 
   * @param condition
   * @param conditionFromList
   * @return
   */
  private boolean isNullCheckBesideNotInstanceofCheck(Condition condition, Condition conditionFromList) {
    if (condition.getFirstArgument().equals(conditionFromList.getFirstArgument()) &&
        conditionFromList.getConditionOperator().equals(ConditionOperatorFactory.NOT_INSTANCEOF)) {
      return true;
    }
    return false;
  }

  private boolean isNullArgumentPrevented(Condition condition) {
    ConditionOperator operator = condition.getConditionOperator();
    Argument second = condition.getSecondArgument();
    // Any other argument type gets the placeholder unknown, which never equals Global, so for it
    // only the INSTANCEOF test can succeed.
    String secondKind = second instanceof VariableDescriptionArgument ? ((VariableDescriptionArgument)second).getKind() : "unknown";

    if (operator.equals(ConditionOperatorFactory.INSTANCEOF)) {
      return true;
    }
    if (operator.equals(ConditionOperatorFactory.EQUAL) && secondKind.equals("Global")) {
      return true;
    }
    
    return false;
  }
  
  private boolean canBeRemoved(Condition condition) {
    return canBeRemoved(condition, new HashSet<Condition>());
  }
  
  private boolean canBeRemoved(Condition condition, Collection<Condition> analyzedConditions) {
    if (analyzedConditions.contains(condition)) {
      // cycle between related conditions, stop here to avoid endless recursion
      Logger.INSTANCE.warn("Cannot decide if we can remove condition. Stack overflow detected");
      // this condition should be returned in result list
      return false;
    }
    
    // analyzedConditions holds only the current recursion path. The condition is added before
    // descending and removed after, so another branch can reach it again without it being treated
    // as a cycle.
    analyzedConditions.add(condition);
    
    // The cache is consulted after the cycle check, so a condition already on the current path
    // stops the walk even when it is cached.
    Boolean result = _conditionCanBeReducedCache.get(condition);
    
    if (result == null) {
      result = createCanBeRemovedValue(condition, analyzedConditions);
      _conditionCanBeReducedCache.put(condition, result);
    }
    
    analyzedConditions.remove(condition);
    
    return result;
  }
  
  private boolean createCanBeRemovedValue(Condition condition, Collection<Condition> analyzedConditions) {
    // The combined reducer is asked first; related conditions are walked only when it refuses.
    if (_conditionReducer.canRemove(condition)) {
      return true;
    }
    
    List<Condition> relatedConditions = _conditionToRelatedConditions.get(condition);
    
    // Example: A relates to B, B has no related conditions and the reducer refuses B, so B is kept
    // and A is removed. With no related conditions, or with all of them removable, the condition
    // is kept.
    for (Condition relatedCond : relatedConditions) {
      boolean canBeRemovedRleatedCond = canBeRemoved(relatedCond, analyzedConditions);
      
      if (!canBeRemovedRleatedCond) {
        // a related condition that stays in the result makes this one removable
        return true;
      }
    }
    
    return false;
  }

  /**
   * Gives conditions rank-blind equality and hashing, so the LinkedHashMap in removeDuplicates
   * treats them as the same key.
   */
  private static class ConditionDupRemoverWrapper {
    private Condition _condition;

    public ConditionDupRemoverWrapper(Condition condition) {
      _condition = condition;
    }

    @Override
    public int hashCode() {
      return _condition.hashCodeIgnoreRank();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ConditionDupRemoverWrapper) {
        return _condition.equalsIgnoreRank(((ConditionDupRemoverWrapper)obj)._condition);
      }
      return false;
    }
  }
  
  private static final PerformanceMeter _REDUCER = UProfiler.getMeter("ConditionsReducer.reduce()");
  private static final PerformanceMeter _REMOVE_DUPLICATES = UProfiler.getMeter("ConditionsReducer.removeDuplicates()");
}
