/*
 * Adds an enclosing exception block to the parent graph class. When copying, the block is resolved
 * through storage, so nesting points at storage blocks. Iteration walks the block with a forward
 * exception-block iterator. The enclosing block is written and read under the "block" key after
 * the superclass graph data, in the same order on both sides.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.storage.FAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.iterator.ForwardExceptionBlockIterator;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

abstract class ROExceptionBlock extends ROCfg implements IExceptionBlock
{
    private static final long serialVersionUID = 7931942734009453424L;

    private IExceptionBlock _containingBlock = null;

    private static final String _BLOCK = "block";

    ROExceptionBlock() {
    }

    ROExceptionBlock( FAElementsStorage storage, IExceptionBlock source ) {
        super( storage, source );
        IExceptionBlock containingBlock = source.getContainingBlock();
        // A top-level block has no enclosing block and keeps null.
        if( containingBlock != null ) {
            _containingBlock = storage.getExceptionBlock( containingBlock );
        }
    }

    @Override
    final public IExceptionBlock getContainingBlock() {
        return _containingBlock;
    }

    @Override
    public FlowGraphIterator iterator() {
        return ForwardExceptionBlockIterator.iterator( this );
    }

    @Override
    public void processCfg( ICfgProcessor processor ) {
        super.processCfg( processor );
        processor.processBlock( _containingBlock, _BLOCK );
    }

    @Override
    public void readCfg( ICfgReadProcessor reader ) {
        super.readCfg( reader );
        _containingBlock = reader.readBlock( _BLOCK );
    }
}
