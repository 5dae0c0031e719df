/*
 * Gathers the variable-description arguments that a list of recipes refers to, drawn from each
 * recipe's conditions and from its trace. The unique variants merge results into LinkedHashSets,
 * so arguments equal under their own equals and hashCode are kept once, in first-seen order.
 * collectAllArguments instead appends every occurrence to one list, and it reads the trace only
 * when the global method-call-description output flag is on. Both paths reduce each condition or
 * trace argument to its variable-description arguments through collectVarDescArguments.
 */
package com.ellelia.flowanalysis.common.precondition.io.utils;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentCollectorVisitor;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.utils.UCondition;
import com.ellelia.flowanalysis.common.precondition.io.output.Recipe;
import com.ellelia.flowanalysis.common.precondition.trace.Trace;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class URecipe {
	/**
	 * For each recipe, condition arguments are added before trace arguments, so an argument
	 * already seen keeps its first position. This path always reads the trace, whatever the
	 * output-format flag says, and an empty recipe list gives an empty set.
	 */
	public static Set<VariableDescriptionArgument> collectUniqueArgumentsFromConditionsAndTrace(List<Recipe> recipes,
			IArgumentCollectorVisitor collector) {
		Set<VariableDescriptionArgument> results = new LinkedHashSet<VariableDescriptionArgument>();

		for (Recipe recipe : recipes) {
			Set<VariableDescriptionArgument> varArguments = collectUniqueArgumentsFromConditions(recipe);
			results.addAll(varArguments);
			results.addAll(collectUniqueArgumentsFromTrace(recipe.getTrace(), collector));
		}

		return results;
	}

	/**
	 * Collect from conditions
	 */
	public static Set<VariableDescriptionArgument> collectUniqueArgumentsFromConditions(Recipe recipe) {
		Set<VariableDescriptionArgument> result = new LinkedHashSet<VariableDescriptionArgument>();
		List<Condition> conditions = recipe.getConditions();
		// The first and second arguments of all conditions come back as a set, so an argument
		// shared by several conditions is expanded only once.
		Set<Argument> allArguments = UCondition.collectFirstAndSecondArguments(conditions);

		for (Argument argument : allArguments) {
			Set<VariableDescriptionArgument> varArguments = argument.collectVarDescArguments();
			result.addAll(varArguments);
		}

		return result;
	}

	/**
	 * Collect all arguments from conditions, and from the trace when the method call
	 * description output format is used, without any filtering
	 */
	public static List<VariableDescriptionArgument> collectAllArguments(List<Recipe> recipes,
			IArgumentCollectorVisitor collector) {
		// One list is shared by all recipes and keeps duplicates, in recipe order with conditions
		// before trace.
		List<VariableDescriptionArgument> results = new ArrayList<VariableDescriptionArgument>();

		for (Recipe recipe : recipes) {
			collectAllArguments(results, recipe, collector);
		}
		return results;
	}

	private static void collectAllArguments(List<VariableDescriptionArgument> result, Recipe recipe,
			IArgumentCollectorVisitor collector) {
		List<Condition> conditions = recipe.getConditions();
		collectAllArguments(result, UCondition.collectAllArguments(conditions));

		// When the flag is off, this recipe contributes only its condition arguments.
		if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
			collectAllArguments(result, recipe.getTrace().collectAllArguments(collector));
		}
	}

	private static void collectAllArguments(List<VariableDescriptionArgument> result, List<Argument> arguments) {
		for (Argument argument : arguments) {
			result.addAll(argument.collectVarDescArguments());
		}
	}

	/**
	 * Collect from trace
	 */
	private static Set<VariableDescriptionArgument> collectUniqueArgumentsFromTrace(Trace trace,
			IArgumentCollectorVisitor collector) {
		// Trace arguments are gathered into a list first and then copied into a LinkedHashSet,
		// which drops repeats but keeps trace order.
		List<VariableDescriptionArgument> list = new ArrayList<VariableDescriptionArgument>();
		collectAllArguments(list, trace.collectAllArguments(collector));
		return new LinkedHashSet<VariableDescriptionArgument>(list);
	}
}
