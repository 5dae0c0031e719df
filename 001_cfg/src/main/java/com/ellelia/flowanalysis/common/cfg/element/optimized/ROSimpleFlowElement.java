package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleFlowElement;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;

/**
 * A base class for {@link com.ellelia.flowanalysis.common.cfg.element.SimpleFlowElement}
 * object optimizations.
 */
abstract class ROSimpleFlowElement extends ROControlFlowElement implements ISimpleFlowElement {

    private static final long serialVersionUID = -87403757034232288L;

    ROSimpleFlowElement() {
        super();
    }

    /**
     * Converts {@link ISimpleFlowElement} element to
     * its optimized copy.
     *
     * @param source
     *            source element, must not be <code>null</code>
     * @param aAccessedValues
     *            optimized version of the accessed values
     */
    ROSimpleFlowElement(ISimpleFlowElement source, ISimpleExpression[] aAccessedValues) {
        // Subclasses pass in their own optimized accessed values; the additional accessed values
        // are always unwrapped from the source here.
        super(source, aAccessedValues, VariableWrapper.unwrapAll(source.getAdditionalAccessedValues()));
    }

    @Override
    public final IControlFlowElement getNextFlowElement() {
        // A simple flow element has at most one successor; the first possible next element is
        // used, and null is returned when there are none.
        final IControlFlowElement[] aNextCfes = getPossibleNextFlowElements();
        return aNextCfes.length == 0 ? null : aNextCfes[0];
    }
}
