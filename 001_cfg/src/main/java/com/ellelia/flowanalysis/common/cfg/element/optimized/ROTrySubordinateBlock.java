package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.ITrySubordinateBlock;
import com.ellelia.flowanalysis.common.cfg.element.storage.FAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

/**
 * Optimized version of {@link com.ellelia.flowanalysis.common.cfg.element.TrySubordinateBlock}.
 */
abstract class ROTrySubordinateBlock extends ROExceptionBlock implements ITrySubordinateBlock {

    private static final long serialVersionUID = -8470414144133747132L;

    private ITryBlock _tryBlock = null;

    private static final String _TRY_BLOCK = "try"; //$NON-NLS-1$

    /**
     * Creates an empty instance of this class, used for deserialization. Should
     * be called by subclasses to perform {@link #readCfg(ICfgReadProcessor)}.
     */
    ROTrySubordinateBlock() {
        super();
    }

    /**
     * Converts {@link ITrySubordinateBlock} element to
     * its optimized copy.
     *
     * @param source
     *            source element, must not be <code>null</code>
     */
    ROTrySubordinateBlock(FAElementsStorage storage, ITrySubordinateBlock source) {
        super(storage, source);

        // The owning try block is taken from the storage, so this block and that try block share
        // optimized instances.
        _tryBlock = (ITryBlock) storage.getExceptionBlock(source.getTryBlock());
    }

    @Override
    public final ITryBlock getTryBlock() {
        return _tryBlock;
    }

    @Override
    public void processCfg(ICfgProcessor processor) {
        super.processCfg(processor);

        // Written after the exception-block data under "try"; readCfg restores it under the same
        // key after super.readCfg.
        processor.processBlock(_tryBlock, _TRY_BLOCK);
    }

    @Override
    public void readCfg(ICfgReadProcessor reader) {
        super.readCfg(reader);

        // The value read back is cast to ITryBlock; anything else stored under "try" throws
        // ClassCastException.
        _tryBlock = (ITryBlock) reader.readBlock(_TRY_BLOCK);
    }
}
