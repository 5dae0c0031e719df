/*
 * Base for control flow elements that take a lock. It keeps the expression being locked and the
 * original locked expression, and reports the locked expression's values as the values the element
 * accesses. It declares no thrown types.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.building.ChangeableBlock;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public abstract class SynchElement extends SimpleFlowElement implements ISynchElement {

    /** Version identifier used for object serialization. */
    private static final long serialVersionUID = 1L;

    protected SynchElement(final SourceLocation elementLocation, final ChangeableBlock containingBlock,
            final ISimpleExpression locked, final ISimpleExpression originalLockedExpression) {
        super(elementLocation, containingBlock);
        // Field initializers run before this constructor body, so the null initializer of _locked
        // declared below does not override this assignment.
        _locked = locked;
        _originalLockedExpression = originalLockedExpression;
    }

    private ISimpleExpression _locked = null;
    private ISimpleExpression _originalLockedExpression;

    public final ISimpleExpression getLocked() {
        return _locked;
    }
    
    @Override
    public final ISimpleExpression[] getAccessedValues() {
        return _locked.getValues();
    }

    public final IControlFlowElement getCfgElement() {
        // Always throws; callers must not ask a synchronization element for a CFG element.
        throw new UnsupportedOperationException();
    }

    @Override
    public IModelGeneralType[] getThrownTypes() {
        return IModelGeneralType.EMPTY;
    }

    @Override
    public ISimpleExpression getOriginalLockedExpression() {
        return _originalLockedExpression;
    }

}
