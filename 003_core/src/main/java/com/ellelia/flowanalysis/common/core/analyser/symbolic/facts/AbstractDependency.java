/*
 * Base for facts that tie one left-hand value to a right-hand side defined by subclasses. It
 * supplies default IFact behaviour: value visiting covers the right-hand values and then the
 * left-hand value when it is unknown, the update hooks do nothing or return false, and cloning
 * goes through clone(). On value replacement it looks for an equal fact in the state so the
 * left-hand values can be merged.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.id.IdCalculator;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValueChange;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public abstract class AbstractDependency implements IFact {

    /**
     * Mutable, so the left-hand value can be replaced after construction through setLeftHandSide.
     */
    private Value _leftHandSide;

    protected AbstractDependency(Value leftHandSide) {
        _leftHandSide = leftHandSide;
    }

    public final Value getLeftHandSide() {
        return _leftHandSide;
    }

    public final void setLeftHandSide(Value value) {
        _leftHandSide = value;
    }

    /**
     * Compares only the right-hand sides of two dependencies and leaves the left-hand values
     * aside.
     */
    public abstract boolean rightHandEquals(AbstractDependency other);

    /* Start implementation of IFact interface. */

    public final void visitValues(IUnknownValueVisitor visitor) {
        // Right-hand values are visited before the left-hand one; a left-hand value that is not an
        // UnknownValue is not visited at all.
        visitRightHandSideValues(visitor);

        if (_leftHandSide instanceof UnknownValue) {
            visitor.visitUnknownValue((UnknownValue) _leftHandSide);
        }
    }

    protected abstract void visitRightHandSideValues(IUnknownValueVisitor visitor);

    public void inequalitiesGraphUpdated(Modifications modifications, InequalitiesGraph inequalitiesGraph, ISimulationContext context) {
    }

    public boolean assertionsUpdated(Modifications modifications,
                                     NotEqualAssertion assertion,
                                     AbstractSimulationState simulationState) {
        // Default: ignores the assertion update and returns false.
        return false;
    }

    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
        // The clone is registered in clones under the original, so a deep clone of a larger
        // structure can map this fact to its copy; no field is cloned deeply here.
        AbstractDependency clone = (AbstractDependency) this.clone();
        clones.put(this, clone);

        return clone;
    }

    public final int getId() {
        // The id comes from the shared IdCalculator, not from a stored field.
        return IdCalculator.get().getId(this);
    }

    public boolean referenceInitialized(Modifications modifications, Value value) {
        return false;
    }

    public void validate(IFact fact, Modifications modifications) {

    }

    public boolean replaceValue(Modifications modifications, UnknownValue oldValue, Value newValue, ISimulationContext context) {
        // Only a replacement by another UnknownValue is handled; any other new value returns false
        // at once.
        if (newValue instanceof UnknownValue) {
            AbstractDependency other = UFormula.findEqualFacts(context.getSimulationState(), this);
            // When the state already holds a fact equal to this one, this fact's unknown left-hand
            // value is scheduled to become the other fact's left-hand value. For example, with LHS
            // u1 here and u2 in the equal fact, a ValueChange u1 to u2 is added. The method
            // returns true whenever an equal fact is found, even when no change is added because
            // both left-hand values are the same.
            if (other != null) {
                Value oldLhs = this.getLeftHandSide();
                Value newLhs = other.getLeftHandSide();
                if (oldLhs instanceof UnknownValue && !oldLhs.equals(newLhs)) {
                    modifications.add(new ValueChange((UnknownValue) oldLhs, newLhs));
                }
                return true;
            }
        }
        return false;
    }

    /* End implementation of IFact interface. */

}
