/*
 * Base for compact lock-related flow elements. It keeps the locked expression, unwrapped from the
 * source, together with the source's original locked expression. The accessed-values array is
 * empty, and the element id is the id of the locked expression, so subclasses that do not override
 * getId share that id. Only the locked expression is persisted, under "lock" and after the base
 * fields. The original locked expression is not written, so it stays null after
 * readControlFlowElement.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.dumper.VariableWrapper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.ISynchElement;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * A base class for {@link com.ellelia.flowanalysis.common.cfg.element.SynchElement}
 * object optimizations.
 */
abstract class ROSynchElement extends ROSimpleFlowElement implements ISynchElement {

    private static final long serialVersionUID = 1L;

    private ISimpleExpression _locked = null;

    /**
     * Set only by the conversion constructor.
     */
    private ISimpleExpression _originalLockedExpression = null;

    private static final String _LOCK = "lock";

    /**
     * Creates an empty instance of this class, used for deserialization.
     */
    protected ROSynchElement() {
        super();
    }

    @Override
    public void readControlFlowElement(ICfgReadProcessor reader) {
        super.readControlFlowElement(reader);

        // The value that is read is cast to ISimpleExpression, so any other expression kind fails
        // with ClassCastException.
        _locked = (ISimpleExpression) reader.readExpression(_LOCK);
    }

    /**
     * Converts {@link ISynchElement} element to
     * its optimized copy.
     *
     * @param source
     *            source element, must not be <code>null</code>
     */
    ROSynchElement(ISynchElement source) {
        // Lock elements pass no accessed values; the locked expression lives in its own field
        // instead.
        super(source, USimpleExpression.EMPTY);

        _locked = VariableWrapper.unwrap(source.getLocked());
        _originalLockedExpression = source.getOriginalLockedExpression();
    }

    @Override
    public final ISimpleExpression getLocked() {
        return _locked;
    }

    @Override
    public int getId() {
        // Requires _locked to be non-null, which it is once set by either conversion or reading.
        return _locked.getId();
    }

    @Override
    public final IControlFlowElement getCfgElement() {
        return this;
    }
    
    @Override
    public IModelGeneralType[] getThrownTypes() {
        return IModelGeneralType.EMPTY;
    }
    
    @Override
    public void processControlFlowElement(ICfgProcessor writer) {
        super.processControlFlowElement(writer);
        
        writer.processExpr(_locked, _LOCK);
    }

    @Override
    public ISimpleExpression getOriginalLockedExpression() {
        return _originalLockedExpression;
    }
}
