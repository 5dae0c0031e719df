/*
 * Shared base for the compact scope start and scope end elements. It keeps the
 * VariableVisibilityScope the boundary belongs to and has no accessed values of its own. The
 * conversion constructor copies the source scope as is, and initialize later swaps it for the
 * optimized scope from storage before the base initialization runs. When persisted,
 * processControlFlowElement writes the scope under the "scope" key after the base fields, and
 * readControlFlowElement reads it back in the same order.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeBoundary;
import com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Optimized version of {@link com.ellelia.flowanalysis.common.cfg.element.ScopeBoundary}.
 */
abstract class ROScopeBoundary extends ROSimpleFlowElement implements IScopeBoundary {

    private static final long serialVersionUID = -6409436952551659396L;

    private VariableVisibilityScope _scope = null;

    private static final String _SCOPE = "scope"; //$NON-NLS-1$

    /**
     * Creates an empty instance of this class, used for deserialization.
     */
    protected ROScopeBoundary() {
        super();
    }

    @Override
    public void readControlFlowElement(ICfgReadProcessor reader) {
        super.readControlFlowElement(reader);
        // Read after the base fields, which matches the order in which processControlFlowElement
        // writes them.
        _scope = reader.readScope(_SCOPE);
    }
    
    /**
     * Converts {@link IScopeBoundary} element to
     * its optimized copy.
     *
     * @param source
     *            source element, must not be <code>null</code>
     */
    ROScopeBoundary(IScopeBoundary source) {
        // Scope boundaries access no values, so the accessed-values array passed on is empty.
        super(source, USimpleExpression.EMPTY);
        // Holds the unconverted source scope until initialize replaces it.
        _scope = source.getScope();
    }

    @Override
    public final VariableVisibilityScope getScope() {
        return _scope;
    }

    @Override
    public final IControlFlowElement getCfgElement() {
        return this;
    }

    @Override
    public void initialize(IFAElementsStorage storage, IControlFlowElement source) {
        // Replaces the source scope with its optimized counterpart from storage, and does so
        // before super.initialize runs.
        _scope = storage.getOptimizedScope(_scope);
        super.initialize(storage, source);
    }

    @Override
    public IModelGeneralType[] getThrownTypes() {
        return IModelGeneralType.EMPTY;
    }
    
    @Override
    public void processControlFlowElement(ICfgProcessor writer) {
        super.processControlFlowElement(writer);
        
        writer.processScope(_scope, _SCOPE);
    }
}
