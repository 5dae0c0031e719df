/*
 * Represents a try block in compact form, linking it to its catch blocks and an optional finally
 * block. The conversion constructor looks up each linked block through
 * FAElementsStorage.getExceptionBlock, so the references point at the optimized blocks held by
 * storage. On write, processCfg emits the finally block and then the catch array, after the base
 * data. readCfg reads the catches first and then the finally block, each by its key.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.storage.FAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

/**
 * Optimized version of {@link com.ellelia.flowanalysis.common.cfg.element.TryBlock}.
 */
public class ROTryBlock extends ROExceptionBlock implements ITryBlock {

    private static final long serialVersionUID = 8521992487742452896L;

    /**
     * Null only before conversion or reading. The conversion constructor sets it to
     * ICatchBlock.EMPTY when there are no catches.
     */
    private ICatchBlock[] _aCatchBlocks = null;

    private IFinallyBlock _finallyBlock = null;

    private static final String _FINALLY = "finally"; //$NON-NLS-1$
    private static final String _CATCHES = "catches"; //$NON-NLS-1$

    /**
     * Creates an empty instance of this class, used for deserialization.
     */
    public ROTryBlock() {
        super();
    }

    /**
     * Converts {@link ITryBlock} element to
     * its optimized copy.
     *
     * @param source
     *            source element, must not be <code>null</code>
     */
    public ROTryBlock(FAElementsStorage storage, ITryBlock source) {
        super(storage, source);

        final ICatchBlock[] aCatchBlocks = source.getCatchBlocks();
        if (aCatchBlocks.length == 0) {
            _aCatchBlocks = ICatchBlock.EMPTY;
        } else {
            _aCatchBlocks = new ICatchBlock[aCatchBlocks.length];
            for (int i = 0; i < aCatchBlocks.length; i++) {
                // Each catch is mapped through storage and cast back, keeping the source order.
                // The cast assumes that storage returns a catch block when given a catch block.
                _aCatchBlocks[i] = (ICatchBlock) storage.getExceptionBlock(aCatchBlocks[i]);
            }
        }
        IFinallyBlock finallyBlock = source.getFinallyBlock();
        // Without a finally block the field stays null, and that null is what gets written under
        // "finally".
        if (finallyBlock != null) {
            _finallyBlock = (IFinallyBlock) storage.getExceptionBlock(finallyBlock);
        }
    }

    @Override
    public final IFinallyBlock getFinallyBlock() {
        return _finallyBlock;
    }

    @Override
    public final ICatchBlock[] getCatchBlocks() {
        // Returns the internal array itself, so callers share it with this element.
        return _aCatchBlocks;
    }

    @Override
    public void processCfg(ICfgProcessor processor) {
        super.processCfg(processor);
        
        processor.processBlock(_finallyBlock, _FINALLY);
        processor.processBlockArray(_aCatchBlocks, _CATCHES);
    }

    @Override
    public void readCfg(ICfgReadProcessor reader) {
        super.readCfg(reader);

        _aCatchBlocks = reader.readBlockArray(_CATCHES, ICatchBlock.class);
        _finallyBlock = (IFinallyBlock) reader.readBlock(_FINALLY);
    }
}
