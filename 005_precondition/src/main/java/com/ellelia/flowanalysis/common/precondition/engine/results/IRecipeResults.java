/*
 * Read-only view of a recipe run's outcome: its conditions, their trace, and whether no conditions
 * were found.
 */
package com.ellelia.flowanalysis.common.precondition.engine.results;

import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.trace.Trace;

import java.util.List;

public interface  IRecipeResults {

    List<Condition> getConditions();

    Trace getTrace();

    boolean isEmpty();
}
