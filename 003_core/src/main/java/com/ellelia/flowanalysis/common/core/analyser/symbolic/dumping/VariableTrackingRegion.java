package com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;

/**
 * Scalar region that tracks a scalar LValue (a variable, an array element, etc.).
 */
public final class VariableTrackingRegion extends ScalarRegion {

    private final ILValue _variable;

    public VariableTrackingRegion(ILValue variable) {
        // The region takes the variable's type; a null variable fails here.
        super(variable.getType());
        this._variable = variable;
    }

    public ILValue getVariable() {
        return this._variable;
    }

}
