/*
 * Holds the graph links, the enclosing exception block and the accessed values shared by the flow
 * elements in this package, and writes and reads them through the processor interfaces.
 * Construction copies the location, flags, extra accessed values and used methods from a source
 * element, but keeps the accessed values exactly as passed. initialize must run afterwards to
 * replace the containing block, neighbours, source location and accessed values with their storage
 * counterparts. processControlFlowElement and readControlFlowElement pair up through the key
 * constants, handling the block, the next elements and the accessed values in the same order after
 * the superclass part.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.AbstractControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

public abstract class ROControlFlowElement extends AbstractControlFlowElement
{
    private static final long serialVersionUID = 1L;

    private IExceptionBlock _containingBlock = null;
    private IControlFlowElement[] _aPreviousFlowElements = null;
    private IControlFlowElement[] _aPossibleNextFlowElements = null;
    /**
     * Set as passed by the constructor and later replaced in initialize by the storage's
     * expressions. setAccessedValues and readControlFlowElement also overwrite it.
     */
    private ISimpleExpression[] _aAccessedValues;

    /**
     * Keys for the block, the accessed values and the next elements. The writer and the reader
     * must use the same key for each field.
     */
    private static final String _BLOCK = "block";
    private static final String _VALUES = "accessedValues";
    private static final String _NEXT = "next";

    /**
     * No-argument form for elements that are filled in later by readControlFlowElement.
     */
    ROControlFlowElement()
    {
        super();
    }

    ROControlFlowElement( IControlFlowElement source, ISimpleExpression[] aAccessedValues,
        ISimpleExpression[] aAdditionalAccessedValues )
    {
        super( source.getSourceLocation() );
        _aAccessedValues = aAccessedValues;
        setAdditionalAccessedValues( aAdditionalAccessedValues );
        setAdditionalUsedMethods( source.getAdditionalUsedMethods() );
        this.setFlagsImpl( source.getFlags() );
    }

    public void initialize( IFAElementsStorage storage, IControlFlowElement source ) {
        // A null containing block is left null rather than looked up, so an element outside any
        // exception block has no block.
        IExceptionBlock containingBlock = source.getContainingBlock();
        if( containingBlock != null ) {
            _containingBlock = storage.getExceptionBlock( containingBlock );
        }
        this.setSourceLocation( storage.compact( source.getSourceLocation() ) );
        // The neighbour arrays come from the source element and are looked up in storage. Nothing
        // passed to the constructor supplies them.
        _aPreviousFlowElements = storage.getElements( source.getPreviousFlowElements() );
        _aPossibleNextFlowElements = storage.getElements( source.getPossibleNextFlowElements() );

        // Replaces the expressions given to the constructor with the storage's versions of them.
        _aAccessedValues = storage.getSimpleExpressions( _aAccessedValues );
        // flagged sources are loop conditions and get a loop descriptor
        if( UCfeFlags.testFlag( source, UCfeFlags.LOOP_BRANCH ) ) {
            // The cast assumes that a LOOP_BRANCH source is copied into an if statement. Any other
            // subclass fails here with a ClassCastException.
            this.setLoopDescriptor( new LoopDescriptor( (IIfStatement)this ) );
        }
    }

    @Override
    final public ISimpleExpression[] getAccessedValues() {
        return _aAccessedValues;
    }

    final public void setAccessedValues( ISimpleExpression[] aAccessedValues ) {
        _aAccessedValues = aAccessedValues;
    }

    @Override
    final public IControlFlowElement[] getPreviousFlowElements() {
        return _aPreviousFlowElements;
    }

    @Override
    final public IControlFlowElement[] getPossibleNextFlowElements() {
        return _aPossibleNextFlowElements;
    }

    @Override
    final public IExceptionBlock getContainingBlock() {
        return _containingBlock;
    }

    final public void setContainingBlock( IExceptionBlock block ) {
        _containingBlock = block;
    }

    @Override
    public int getId() {
        // XOR of the accessed values' ids, so order does not matter and equal ids cancel. For
        // example, ids 3 and 5 give 6, while 5 and 5 give 0. An empty array also gives 0.
        int id = 0;
        for( int i = 0; i < _aAccessedValues.length; i++ ) {
            id ^= _aAccessedValues[i].getId();
        }
        return id;
    }

    @Override
    public void setPreviousFlowElements( IControlFlowElement[] elements ) {
        _aPreviousFlowElements = elements;
    }

    @Override
    public void processControlFlowElement( ICfgProcessor writer ) {
        // The superclass fields come first here and are also read first in readControlFlowElement.
        // Both methods must keep the same order of keys.
        super.processControlFlowElement( writer );
        writer.processBlock( _containingBlock, _BLOCK );
        writer.processCfeIdArray( _aPossibleNextFlowElements, _NEXT );
        writer.processExprArray( _aAccessedValues, _VALUES );
    }

    @Override
    public void readControlFlowElement( ICfgReadProcessor reader ) {
        super.readControlFlowElement( reader );
        _containingBlock = reader.readBlock( _BLOCK );
        _aPossibleNextFlowElements = reader.readCFEArray( _NEXT, IControlFlowElement.class );
        _aAccessedValues = reader.readExpressionArray( _VALUES, ISimpleExpression.class );
    }
}
