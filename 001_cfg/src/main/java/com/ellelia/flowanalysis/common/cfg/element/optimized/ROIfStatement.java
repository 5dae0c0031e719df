/*
 * Adds then and else successors to a conditional element. After the parent's initialize has
 * remapped the shared fields, initialize looks up the source's branch targets in storage, so the
 * branches point at elements of the same storage. The branches are written as element ids under
 * the then and else keys after the parent's fields, and read back in the same order.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfgElementVisitor;

public class ROIfStatement extends ROConditional implements IIfStatement
{
    private static final long serialVersionUID = 1L;

    /**
     * Both stay null until initialize or readControlFlowElement sets them. A missing branch stays
     * null.
     */
    private IControlFlowElement _thenElement = null;
    private IControlFlowElement _elseElement = null;

    private static final String _THEN = "then";
    private static final String _ELSE = "else";

    /** for deserialize */
    public ROIfStatement() {
    }

    public ROIfStatement( IIfStatement source ) {
        super( source );
    }

    @Override
    public void accept( ICfgElementVisitor visitor ) {
        visitor.visit( this );
    }

    @Override
    public void accept( IPathElementVisitor visitor ) {
        visitor.visit( this );
    }

    @Override
    public void initialize( IFAElementsStorage storage, IControlFlowElement source ) {
        // Runs first so that the parent's fields are remapped before the branches are set.
        super.initialize( storage, source );
        // The cast requires the source to be an if statement. The copy constructor demands one,
        // but initialize accepts any element and would throw a ClassCastException otherwise.
        IControlFlowElement thenFlowElement = ((IIfStatement)source).getThenFlowElement();
        if( thenFlowElement != null ) {
            _thenElement = storage.getCFE( thenFlowElement );
        }
        IControlFlowElement elseFlowElement = ((IIfStatement)source).getElseFlowElement();
        if( elseFlowElement != null ) {
            _elseElement = storage.getCFE( elseFlowElement );
        }
    }

    @Override
    public IControlFlowElement getThenFlowElement() {
        return _thenElement;
    }

    @Override
    public IControlFlowElement getElseFlowElement() {
        return _elseElement;
    }

    @Override
    public void processControlFlowElement( ICfgProcessor writer ) {
        super.processControlFlowElement( writer );
        // Only element ids are written here, not the branch elements themselves. readCFE turns
        // them back into elements when reading.
        writer.processCfeId( _thenElement, _THEN );
        writer.processCfeId( _elseElement, _ELSE );
    }

    @Override
    public void readControlFlowElement( ICfgReadProcessor reader ) {
        super.readControlFlowElement( reader );
        _thenElement = reader.readCFE( _THEN );
        _elseElement = reader.readCFE( _ELSE );
    }
}
