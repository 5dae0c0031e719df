/*
 * Read-only flow element standing for code the graph did not model, carrying only a description
 * string and an integer kind. It is built either by copying those two values from a source
 * element, with an empty simple expression passed to the parent, or by default construction
 * followed by readControlFlowElement, which restores them from a reader; processControlFlowElement
 * writes them back under the same two keys.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.id.UCfeIds;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public final class ROUnprocessedCodeElement extends ROSimpleFlowElement
                                            implements IUnprocessedCodeElement {

	private static final long serialVersionUID = -2329309648970486398L;
	private String _sDescription = null;
    private int _kind = 0;

    /**
     * Leaves description null and kind 0 until readControlFlowElement fills them.
     */
    public ROUnprocessedCodeElement() {
        super();
    }

    @Override
	public void readControlFlowElement(ICfgReadProcessor reader) {
		// Parent state is read first so inherited fields are set before this class adds its own.
		super.readControlFlowElement(reader);
		_sDescription = reader.readString(_DESCRIPTION);
		_kind = reader.readInt(_UKIND);
	}
    
    public ROUnprocessedCodeElement(IUnprocessedCodeElement source) {
        super(source, USimpleExpression.EMPTY);
        _sDescription = source.getDescription();
        _kind = source.getKind();
    }
    
    @Override
	public void accept(ICfgElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
	public void accept(IPathElementVisitor visitor) {
        visitor.visit(this);
    }
    
    @Override
	public String getDescription(){
    	return _sDescription;
    }
    
    @Override
	public int getKind(){
    	return _kind;
    }

    /**
     * Returns one fixed type constant, the same for every instance, not a per-element identity.
     */
    @Override
	public int getId(){
    	return UCfeIds.ID_UNPROCESSED;
    }
    
    @Override
    public final IControlFlowElement getCfgElement() {
        return this;
    }
    
    /**
     * Always empty, so this element never reports thrown exception types.
     */
    @Override
	public IModelGeneralType[] getThrownTypes() {
    	return IModelGeneralType.EMPTY;
    }
    
    /**
     * Keys shared by the reader and the writer; changing one without the other breaks reading back
     * stored graphs.
     */
    private static final String _DESCRIPTION = "desc"; //$NON-NLS-1$
    private static final String _UKIND = "uKind"; //$NON-NLS-1$
    
	@Override
	public void processControlFlowElement(ICfgProcessor writer) {
		super.processControlFlowElement(writer);
		writer.processInt(_kind, _UKIND);
		writer.processString(_sDescription, _DESCRIPTION);
	}
    
}
