package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;

/**
 * Represents catch and finally blocks.
 */
public abstract class TrySubordinateBlock extends ExceptionBlock implements ITrySubordinateBlock {

    /** Version identifier used for object serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * Set once at construction; may be null if the caller passes null.
     */
    private ITryBlock _tryBlock = null;

    /**
     * Creates a block subordinate to a try block.
     * @param tryBlock the try block with which this block is associated
     * @param blockLocations the IExceptionBlockSourceRangeProvider which provides the source location(s)
     * @param containingBlock the ChangeableBlock containing the element created
     */
    protected TrySubordinateBlock(
        final ITryBlock tryBlock,
        final IExceptionBlockSourceRangeProvider blockLocations,
        final ChangeableBlock containingBlock) {
        super(blockLocations, containingBlock);
        _tryBlock = tryBlock;
    }

    /**
     * @return the try block with which this block is associated
     */
    public final ITryBlock getTryBlock() {
        return _tryBlock;
    }
}
