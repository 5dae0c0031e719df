/*
 * Static helpers over conditions. They gather the arguments that conditions reference, either as
 * an ordered set of direct arguments, as a flat visitor-collected list, or as variable-description
 * arguments split by parent. They also check that every condition is correct, compare the argument
 * pairs of two conditions, and recognise comparisons of a possibly-null argument against the
 * settings' null-reference argument. Argument gathering walks each condition's arguments through
 * accept on a visitor. The null checks read the language dialect from the settings, so the same
 * condition can be classified differently per dialect.
 */
package com.ellelia.flowanalysis.common.precondition.condition.utils;

import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.AllArgumentCollector;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.ArrayInitArgumentChecker;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains useful methods for {@link Condition}
 */
public class UCondition
{
  /**
   * Unions the per-condition results into one HashSet, so an argument produced by several
   * conditions appears once according to its equals/hashCode. The order of the result is
   * unspecified, and an empty list gives an empty set.
   */
  public static Set<VariableDescriptionArgument> collectUniqueArgumentsSplitedByParent( List<Condition> conditions )
  {
    Set<VariableDescriptionArgument> results = new HashSet<VariableDescriptionArgument>();
    for( Condition con : conditions ) {
      Set<VariableDescriptionArgument> splitedVarDescArgs = getVariableDescriptionArgumentSplitedByParent( con );
      results.addAll( splitedVarDescArgs );
    }
    return results;
  }

  /**
   * Works in two passes. First, one AllArgumentCollector is fed every argument of the condition
   * through accept. Then each argument it gathered yields its variable-description arguments, and
   * each of those is expanded by UArgument.splitByParent before being added to the set.
   */
  private static Set<VariableDescriptionArgument> getVariableDescriptionArgumentSplitedByParent( Condition condition )
  {
    Set<VariableDescriptionArgument> result = new HashSet<VariableDescriptionArgument>();
    AllArgumentCollector colector = new AllArgumentCollector();
    for( Argument arg : condition.getArguments() ) {
      arg.accept( colector );
    }
    for( Argument argument : colector.getArguments() ) {
      Set<VariableDescriptionArgument> varArguments = argument.collectVarDescArguments();
      for( VariableDescriptionArgument varArg : varArguments ) {
        List<VariableDescriptionArgument> splitedVarDescArgs = UArgument.splitByParent( varArg );
        result.addAll( splitedVarDescArgs );
      }
    }
    return result;
  }

  /**
   * Returns true for an empty list and stops at the first condition whose isCorrect is false.
   */
  public static boolean isAllConditionsCorrect( List<Condition> conditions )
  {
    for( Condition condition : conditions ) {
      if( !condition.isCorrect() ) {
        return false;
      }
    }
    return true;
  }

  public static Set<Argument> collectFirstAndSecondArguments( final List<Condition> conditions )
  {
    // here Set is used to keep order of arguments

    final Set<Argument> arguments = new LinkedHashSet<Argument>();
    for( final Condition condition : conditions ) {
      arguments.addAll( condition.getArguments() );
    }
    return arguments;
  }

  /**
   * A single collector visits all arguments of all conditions in list order, and the returned list
   * is whatever that collector accumulated. Unlike collectFirstAndSecondArguments, no set is
   * applied here.
   */
  public static List<Argument> collectAllArguments( final List<Condition> conditions )
  {
    AllArgumentCollector colector = new AllArgumentCollector();
    for( final Condition condition : conditions ) {
      for( Argument arg : condition.getArguments() ) {
        arg.accept( colector );
      }
    }
    return colector.getArguments();
  }

  public static boolean containsArrayInitArgument( final Condition condition )
  {
    // One checker visits both arguments, so a hit in either the first or the second argument is
    // reported.
    final ArrayInitArgumentChecker checker = new ArrayInitArgumentChecker();
    condition.getFirstArgument().accept( checker );
    condition.getSecondArgument().accept( checker );
    return checker.foundArrayInitArgument();
  }

  public static boolean isNotEqualToNullCondition( final Condition condition, final IPreconditionSettings settings )
  {
    return isNullCondition( condition, ConditionOperatorFactory.NOT_EQUAL, settings );
  }

  public static boolean isEqualToNullCondition( final Condition condition, final IPreconditionSettings settings )
  {
    return isNullCondition( condition, ConditionOperatorFactory.EQUAL, settings );
  }

  /**
   * Order matters: the pair (a, b) matches (a, b) but not (b, a), which haveSwappedArguments
   * covers. The operators are not compared.
   */
  public static boolean haveSameArguments( final Condition con1, final Condition con2 )
  {
    return con1.getFirstArgument().equals( con2.getFirstArgument() )
           && con1.getSecondArgument().equals( con2.getSecondArgument() );
  }

  /**
   * Example: if con1 compares x with 0 and con2 compares 0 with x, this returns true regardless of
   * the two operators.
   */
  public static boolean haveSwappedArguments( final Condition con1, final Condition con2 )
  {
    return con1.getFirstArgument().equals( con2.getSecondArgument() )
           && con1.getSecondArgument().equals( con2.getFirstArgument() );
  }

  public static boolean haveSameOrSwappedArguments( final Condition con1, final Condition con2 )
  {
    return haveSameArguments( con1, con2 ) || haveSwappedArguments( con1, con2 );
  }

  private static boolean isNullCondition( final Condition condition,
                                          final ConditionOperator operator,
                                          final IPreconditionSettings settings )
  {
    final Argument first = condition.getFirstArgument();
    final Argument second = condition.getSecondArgument();
    final ConditionOperator conditionOperator = condition.getConditionOperator();
    final Argument nullRefArg = settings.getNullReferenceArgument();

    // Because && binds tighter than ||, the result requires the operator to match and then either
    // of two cases. In the first, the first argument can be null and the second equals the
    // null-reference argument. In the second, the second argument can be null and the first equals
    // it. So under EQUAL both p == null and null == p qualify.
    return conditionOperator.equals( operator ) && ( argumentCanBeNull( first, settings )
                                                     && second.equals( nullRefArg ) || argumentCanBeNull( second,
                                                                                                          settings )
                                                                                       && first.equals( nullRefArg ) );
  }

  /**
   * Returns false only when the dialect id is "cpp" and the argument is not of pointer type; in
   * every other case the argument is treated as possibly null.
   */
  private static boolean argumentCanBeNull( Argument arg, IPreconditionSettings settings )
  {
    String dialectId = settings.getLanguageDialect().getId();
    // Only C++ language has this functionality.
    if( dialectId.equals( "cpp" ) &&
         !UArgument.isPointerType( arg ) ) {
        // We do not perform such processing in other languages.
      return false;
    }
    return true;
  }
}
