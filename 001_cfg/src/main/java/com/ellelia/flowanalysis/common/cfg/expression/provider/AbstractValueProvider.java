/*
 * Base for value providers, which have no operands and a fixed id of 0. getValue first strips
 * typedefs and volatile, const and atomic qualifiers from the requested type, then hands the plain
 * type to the subclass hook getValueInternal. By default nothing is persisted.
 */
package com.ellelia.flowanalysis.common.cfg.expression.provider;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.USimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

public abstract class AbstractValueProvider implements IValueProvider {
    
    private static final long serialVersionUID = 8504144030605277906L;

    /**
     * Final, so no subclass can skip the stripping; getValueInternal always receives an
     * unqualified type.
     */
    public final Value getValue(final IModelGeneralType type) {
        final IModelGeneralType unqualifiedType = 
            UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type);
        
        return getValueInternal(unqualifiedType);
    }

    public final ISimpleExpression[] getValues() {
        return USimpleExpression.EMPTY;
    }

    public final int getId() {
        return 0;
    }

    /**
     * Implementations may return null, as ArrayInitValueProvider does when it cannot name a value.
     */
    protected abstract Value getValueInternal(
            final IModelGeneralType unqualifiedType);

    //for persistence of abstract value provider
    public void processExpression(ICfgProcessor writer) {
        // nothing to do
    }

}
