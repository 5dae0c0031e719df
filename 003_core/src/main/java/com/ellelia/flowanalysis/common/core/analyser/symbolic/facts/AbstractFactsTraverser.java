package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IValueVisitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A base class allowing to traverse value dependencies maintained in a simulation state, i.e. all RHS values of {@link IFact} associated
 * with a given LHS value, and, recursively, all values from these RHS values.
 */
public abstract class AbstractFactsTraverser {
    private final ISimulationContext _context;
    private Set<Value> _visitedValues = null;

    protected AbstractFactsTraverser(ISimulationContext context) {
        _context = context;
    }

    /**
     * Starts recursively traversing for values associated with the given `startValue` and calls given `visitor` for every visited value.
     * 
     * @param startValue the value for which to start
     * @param visitor the value visitor
     */
    public final void traverseAllFacts(Value startValue, IValueVisitor visitor) {
        // The visited set is reset per traversal, so one traverser can be reused but not run
        // concurrently or reentrantly.
        _visitedValues = new HashSet<>();

        // The start value is visited unconditionally, whether or not any fact is associated with it.
        visitor.visit(startValue);

        traverseAllFactsImpl(startValue, visitor);
    }

    protected final ISimulationContext getContext() {
        return _context;
    }

    /**
     * Called from traverseAllFacts() for each fact associated with a traversed value.
     * 
     * @param fact the fact
     * @param leftHandSide the fact LHS
     * @return values to be visited and traversed next
     */
    protected abstract Collection<Value> traverseFact(IFact fact, Value leftHandSide);

    private void traverseAllFactsImpl(Value startValue, IValueVisitor visitor) {
        // Only unknown values carry facts. The add check stops cycles; a value reached twice is
        // visited twice but expanded once.
        if (startValue instanceof UnknownValue && _visitedValues.add(startValue)) {
            Collection<IFact> facts = _context.getSimulationState().getFacts((UnknownValue) startValue);
            for (IFact fact : facts) {
                for (Value value : traverseFact(fact, startValue)) {
                    // Each value is reported before its own facts are traversed, giving
                    // depth-first preorder.
                    visitor.visit(value);
                    traverseAllFactsImpl(value, visitor);
                }
            }
        }
    }
}
