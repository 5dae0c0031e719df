package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Represents an element of a control flow whose code has not been processed.
 */
public class UnprocessedCodeElement extends SimpleFlowElement implements IUnprocessedCodeElement {

    private static final long serialVersionUID = 1L;

    private final String _sDescription;

    /**
     * Opaque kind value supplied by the creator; it is stored and returned without interpretation.
     */
    private final int     _kind;

    /**
     * Every unprocessed element reports this same id, so ids cannot tell such elements apart.
     */
    private static final int _ID_UNPROCESSED = Integer.MAX_VALUE;

    /**
     * Creates an unprocessed code element.
     *
     * @param kind the kind of the element
     * @param elementLocation the element's location
     * @param sDescription description of the element
     * @param containingBlock the ChangeableBlock containing the element created
     */
    public UnprocessedCodeElement(
        final int kind,
        final SourceLocation elementLocation,
        final String sDescription,
        final ChangeableBlock containingBlock) {
        super(elementLocation, containingBlock);
        _sDescription = sDescription;
        _kind = kind;
    }

    /**
     * Nothing in unprocessed code is analysed, so no values are reported as accessed.
     */
    @Override
    public ISimpleExpression[] getAccessedValues() {
        return USimpleExpression.EMPTY;
    }

    @Override
    public void accept(final ICfgElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void accept(final IPathElementVisitor visitor) {
        visitor.visit(this);
    }
    
    public final String getDescription() {
        return _sDescription;
    }

    public int getKind() {
        return _kind;
    }

    /**
     * Overrides the inherited id with the shared constant.
     */
    @Override
    public int getId() {
        return _ID_UNPROCESSED;
    }

    /**
     * Always throws; there is no CFG element behind unprocessed code.
     */
    @Override
    public IControlFlowElement getCfgElement() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reports no thrown types, although the unprocessed code itself might throw.
     */
    @Override
    public IModelGeneralType[] getThrownTypes() {
        return IModelGeneralType.EMPTY;
    }

}
