/*
 * Gathers, for one labelled or unlabelled jump target, the jump elements made by break and
 * continue, so they can be wired once the target's exits are known.
 */
package com.ellelia.flowanalysis.common.cfg.building.descriptor;

import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FlowBreakPointDescriptor {

    public void addBreakElement(IJumpInFlow element) {
        _breakElements.add(element);
    }

    public void addContinueElement(IJumpInFlow element) {
        _continueElements.add(element);
    }

    public String getLabel() {
        return _sLabel;
    }

    public Set<IJumpInFlow> getBreakElements() {
        return _breakElements;
    }

    /**
     * Jump elements whose next flow element is set to the continue target.
     */
    public Set<IJumpInFlow> getContinueElements() {
        return _continueElements;
    }

    public FlowBreakPointDescriptor(String sLabel) {
        _sLabel = sLabel;
    }

    /**
     * May be null; search in the descriptor stack matches it against a requested label.
     */
    private String _sLabel = null;

    /**
     * Linked sets keep insertion order and ignore a jump added twice.
     */
    private final Set<IJumpInFlow> _breakElements = new LinkedHashSet<>();

    private final Set<IJumpInFlow> _continueElements = new LinkedHashSet<>();
}
