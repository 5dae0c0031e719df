/*
 * Holds a private copy of a condition list with a trace, and counts as empty when that list has no
 * entries.
 */
package com.ellelia.flowanalysis.common.precondition.engine.results;

import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecipeResults implements IRecipeResults {

    private List<Condition> _conditions = new ArrayList<>();
    private Trace _trace;

    public RecipeResults(List<Condition> conditions, Trace trace){
        // The conditions are copied into this object's own list, so later changes to the caller's
        // list are not seen.
        _conditions.addAll(conditions);
        _trace = trace;
    }

    @Override
    public List<Condition> getConditions() {
        return _conditions;
    }

    @Override
    public Trace getTrace() {
        return _trace;
    }

    @Override
    public boolean isEmpty() {
        return _conditions.size() == 0;
    }

    /**
     * Shared empty instance; callers must not add to its list, because getConditions returns that
     * list directly.
     */
    public static final RecipeResults EMPTY = new RecipeResults(Collections.emptyList(), Trace.EMPTY);
}
