/*
 * Makes CfgBuilderFactory reuse one outermost block supplied at construction instead of building
 * new blocks. A scoped create gets that block back with its exception block's source range
 * provider updated, and an unscoped create starts from that block's containing block, so every
 * builder from this factory chains onto the same existing structure.
 */
package com.ellelia.flowanalysis.common.cfg.building.factory;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.element.ExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;

public final class SerializedCfgBuilderFactory extends CfgBuilderFactory {
    
    /**
     * Block returned for scoped builds; its containing block serves unscoped builds.
     */
    private final ChangeableBlock _parentOutmostBlock;
    
    public SerializedCfgBuilderFactory(final ChangeableBlock parentOutmostBlock) {
        _parentOutmostBlock = parentOutmostBlock;
    }
    
    // Reuses the given outmost block, attaching the source range provider to its exception block
    @Override
    protected ChangeableBlock createMethodScopeOutmostBlock(final VariableVisibilityScope outmostScope,
                                                            final IExceptionBlockSourceRangeProvider sourceRangeProvider) {
        
        // The outmost scope argument is ignored here and only the provider changes. A non-null
        // exception block must be an ExceptionBlock, or the cast throws ClassCastException.
        final IExceptionBlock exceptionBlock = _parentOutmostBlock.getExceptionBlock();
        if (exceptionBlock != null) {
            ((ExceptionBlock)exceptionBlock).setSourceRangeProvider(sourceRangeProvider);
        }
        
        return _parentOutmostBlock;
    }
    
    @Override
    protected ChangeableBlock createTypeScopeOutmostBlock() {
        // Returns the stored block's parent rather than a new root.
        return _parentOutmostBlock.getContainingBlock();
    }
    
}
