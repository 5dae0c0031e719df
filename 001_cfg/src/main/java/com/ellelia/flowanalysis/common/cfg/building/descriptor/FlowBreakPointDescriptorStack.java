package com.ellelia.flowanalysis.common.cfg.building.descriptor;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IJumpInFlow;
import com.ellelia.flowanalysis.common.cfg.element.JumpInFlow;

import java.util.ArrayList;

/**
 * Stack of break targets; lookups go from the innermost statement outwards.
 */
public class FlowBreakPointDescriptorStack {

    public static final String DEFAULT_LOOP_LABEL = "$DEFAULT_LOOP_LABEL"; //$NON-NLS-1$

    /**
     * The last added element is the top of the stack.
     * 
     * @param descriptor
     * @see #pop()
     */
    public FlowBreakPointDescriptor push(FlowBreakPointDescriptor descriptor) {
        _stack.add(descriptor);
        return descriptor;
    }

    /**
     * @return the last added descriptor, removing it from the stack.
     */
    public FlowBreakPointDescriptor pop() {
        // Throws on an empty stack, as does peek.
        return _stack.remove(_stack.size() - 1);
    }

    /**
     * @return the last added descriptor.
     */
    public FlowBreakPointDescriptor peek() {
        return _stack.get(_stack.size() - 1);
    }

    /**
     * A null label means an unlabelled break or continue, which goes to the innermost descriptor.
     */
    public FlowBreakPointDescriptor search(String sLabel) {
        if (sLabel == null) {
            return peek();
        }
        FlowBreakPointDescriptor currentDescriptor;
        // Searches from the top so the innermost statement with a matching label wins.
        for (int i = _stack.size() - 1; i >= 0; i--) {
            currentDescriptor = _stack.get(i);
            if (sLabel.equals(currentDescriptor.getLabel())) {
                return currentDescriptor;
            }
        }

        return null;
    }

    /**
     * Connects leader of continue flow with given breakPointDescriptor
     * 
     * @param leaderCFE leader of continue flow
     * @param breakPointDescriptor
     */
    public static void applyContinue(ControlFlowElement leaderCFE, FlowBreakPointDescriptor breakPointDescriptor) {
        // Elements must be JumpInFlow instances, or the cast fails.
        for (IJumpInFlow element : breakPointDescriptor.getContinueElements()) {
            ((JumpInFlow) element).setNextFlowElement(leaderCFE);
        }
    }

    /**
     * Adds the break elements of given breakPointDescriptor as terminals of the target graph
     * 
     * @param targetGraph
     * @param breakPointDescriptor
     */
    public static void applyBreak(IRWCfg targetGraph, FlowBreakPointDescriptor breakPointDescriptor) {
        // Break jumps leave the statement, so they become exits of the target graph.
        targetGraph.getTerminalsCollection().addAll(breakPointDescriptor.getBreakElements());
    }

    // ---- Fields declation ---------------------------------------------

    private final ArrayList<FlowBreakPointDescriptor> _stack = new ArrayList<>();

}
