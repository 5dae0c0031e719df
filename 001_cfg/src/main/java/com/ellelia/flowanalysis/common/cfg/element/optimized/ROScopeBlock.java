package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.storage.FAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

/**
 * Optimized version of {@link com.ellelia.flowanalysis.common.cfg.element.ScopeBlock}.
 */
public final class ROScopeBlock extends ROTryBlock implements IScopeBlock {

    private static final long serialVersionUID = -6832084345611191413L;

    private VariableVisibilityScope _scope = null;

    private static final String _SCOPE = "scope"; //$NON-NLS-1$

    /**
     * Creates an empty instance of this class, used for deserialization.
     */
    public ROScopeBlock() {
        super();
    }

    /**
     * Converts {@link IScopeBlock} element to
     * its optimized copy.
     *
     * @param source
     *            source element, must not be <code>null</code>
     */
    public ROScopeBlock(FAElementsStorage storage, IScopeBlock source) {
        super(storage, source);
        // The scope is swapped for the storage's optimized instance, so blocks sharing one source
        // scope end up sharing one optimized scope.
        _scope = storage.getOptimizedScope(source.getScope());
    }

    @Override
    public VariableVisibilityScope getScope() {
        return _scope;
    }

    @Override
    public void processCfg(ICfgProcessor processor) {
        super.processCfg(processor);
        // The scope is written after the try-block data under the key "scope", and readCfg reads
        // it back in the same order after super.readCfg.
        processor.processScope(_scope, _SCOPE);
    }

    @Override
    public void readCfg(ICfgReadProcessor reader) {
        super.readCfg(reader);
        // Must stay paired with processCfg: same key, called after the parent fields are read.
        _scope = reader.readScope(_SCOPE);
    }
}
