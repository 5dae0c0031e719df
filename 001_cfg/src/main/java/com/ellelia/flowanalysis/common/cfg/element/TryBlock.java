package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents try block.
 */
public class TryBlock extends ExceptionBlock implements ITryBlock {

    /** Version identifier used for object serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * Catch blocks in the order they were added.
     */
    private final List<ICatchBlock> _catchBlocks = new ArrayList<ICatchBlock>();
    /**
     * Null when the try has no finally block.
     */
    private IFinallyBlock           _finallyBlock = null;

    /**
     * Creates a try block representation.
     * @param blockLocations the IExceptionBlockSourceRangeProvider which provides the source location(s)
     * @param containingBlock the ChangeableBlock containing the element created
     */
    public TryBlock(final IExceptionBlockSourceRangeProvider blockLocations, final ChangeableBlock containingBlock) {
        super(blockLocations, containingBlock);
    }

    /**
     * Adds one possible catch block.
     */
    public void addException(final ICatchBlock catchBlock) {
        _catchBlocks.add(catchBlock);
    }

    public final IFinallyBlock getFinallyBlock() {
        return _finallyBlock;
    }

    public void setFinallyBlock(final IFinallyBlock finallyBlock) {
        _finallyBlock = finallyBlock;
    }

    /**
     * Returns the shared empty array when there are no catches, otherwise a fresh copy in
     * insertion order.
     */
    public ICatchBlock[] getCatchBlocks() {
        final int size = _catchBlocks.size();
        if (size == 0) {
            return ICatchBlock.EMPTY;
        }
        return _catchBlocks.toArray(new ICatchBlock[size]);
    }

}
