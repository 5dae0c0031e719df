/*
 * Marks a try-subordinate block as a finally block; all state and copying come from the parent
 * class, plus a no-argument constructor for reading back.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.storage.FAElementsStorage;

public final class ROFinallyBlock extends ROTrySubordinateBlock implements IFinallyBlock
{
    private static final long serialVersionUID = -7146907942984665731L;

    public ROFinallyBlock() {
    }

    public ROFinallyBlock( FAElementsStorage storage, IFinallyBlock source ) {
        super( storage, source );
    }
}
