/*
 * Creates a CfgBuilder for a method after choosing the outermost block the build starts from.
 * create wraps a given visibility scope in a ScopeBlock placed under a fresh root block, and falls
 * back to a bare root block when the scope is null. createBuilder then passes the method, scope,
 * chosen block and listener to the CfgBuilder constructor. The three protected methods are the
 * hooks a subclass overrides to supply other blocks or another builder.
 */
package com.ellelia.flowanalysis.common.cfg.building.factory;

import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.building.ICfgBuildingListener;
import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.element.ScopeBlock;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;

public class CfgBuilderFactory {
    
    /**
     * Shared default instance; subclasses that carry their own state are constructed directly
     * instead.
     */
    public final static CfgBuilderFactory INSTANCE = new CfgBuilderFactory();
    
    /**
     * Protected, so further instances come only from subclasses or code in the same package.
     */
    protected CfgBuilderFactory() {
        
    }
    
    public final CfgBuilder create(final IModelMethod method,
                                    final ICfgBuildingListener buildingListener,
                                    final IExceptionBlockSourceRangeProvider sourceRangeProvider,
                                    final VariableVisibilityScope outmostScope) {
        
        final ChangeableBlock outmostBlock;
        // Any non-null scope reaches createMethodScopeOutmostBlock through one branch or the
        // other, whatever its member count or the static flag, so only a null scope gets a bare
        // type-scope block.
        if ((outmostScope != null) && (outmostScope.getMembers().length != 0 || !UFlags.isStatic(method.getFlags()))) {
            outmostBlock = createMethodScopeOutmostBlock(outmostScope, sourceRangeProvider);
        } else if (outmostScope != null) {
            outmostBlock = createMethodScopeOutmostBlock(outmostScope, sourceRangeProvider);
        } else {
            outmostBlock = createTypeScopeOutmostBlock();
        }
        
        return createBuilder(method,
                             buildingListener,
                             outmostScope,
                             outmostBlock);
    }
    
    protected CfgBuilder createBuilder(final IModelMethod method,
                                       final ICfgBuildingListener buildingListener,
                                       final VariableVisibilityScope outmostScope,
                                       final ChangeableBlock outmostBlock) {
        
        return new CfgBuilder(method, outmostScope, outmostBlock, buildingListener);
    }
    
    /**
     * Builds a fresh root through createTypeScopeOutmostBlock and makes it the parent of a new
     * ScopeBlock for the scope. It then pairs the ScopeBlock with that root in a new
     * ChangeableBlock, so each call yields its own separate two-level chain.
     */
    protected ChangeableBlock createMethodScopeOutmostBlock(final VariableVisibilityScope outmostScope,
                                                            final IExceptionBlockSourceRangeProvider sourceRangeProvider) {
        
        final ChangeableBlock currentBlock;
        final ChangeableBlock parentBlock = createTypeScopeOutmostBlock();
        final ScopeBlock scopeBlock = new ScopeBlock(sourceRangeProvider, parentBlock, outmostScope);
        currentBlock = new ChangeableBlock(scopeBlock, parentBlock);
        
        return currentBlock;
    }
    
    /**
     * A block with neither a scope block nor a parent, serving as the root of a chain.
     */
    protected ChangeableBlock createTypeScopeOutmostBlock() {
        return new ChangeableBlock(null, null);
    }
    
}
