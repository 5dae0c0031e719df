/*
 * Singleton that gives the zero-like default for a type: false for booleans, decimal zero for
 * floating-point types, the null reference for types reported as simple, and integer zero for
 * everything else. The checks run in that order, so the first match decides. readResolve keeps the
 * single instance across deserialization, and since the provider has no state, nothing is
 * persisted.
 */
package com.ellelia.flowanalysis.common.cfg.expression.provider;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DefaultValueProvider extends AbstractValueProvider {

    private static final long serialVersionUID = -8203697227048424127L;
    
    /**
     * Private so INSTANCE stays the only instance created in code.
     */
    private DefaultValueProvider() {}
    
    public String toString() {
        return "DefaultValueProvider"; //$NON-NLS-1$
    }
    
    @Override
    protected Value getValueInternal(final IModelGeneralType unqualifiedType) {
        if(UModelGeneralType.isBoolean(unqualifiedType)) {
            return BooleanConstant.get(unqualifiedType, false);
        }
        
        if (UModelGeneralType.isFloatingPointType(unqualifiedType)) {
            return DecimalConstant.get(unqualifiedType, BigDecimal.ZERO);
        }
        
        // Tested after the boolean and floating-point checks, so those types never reach the null
        // reference.
        if(unqualifiedType.isSimple()) return NullReference.INSTANCE;
        
        // Every type that did not match an earlier check gets integer zero of that type.
        return IntegerConstant.get(unqualifiedType, BigInteger.ZERO);
    }
    
    /**
     * Serialization would otherwise produce a second instance; returning INSTANCE keeps identity
     * checks against the singleton valid.
     */
    protected Object readResolve() {
        return INSTANCE;
    }

    @Override
    public void accept(IExpressionVisitor visitor){
        visitor.visit(this);
    }
    
    //for persistence of default value provider
    @Override
    public void processExpression(ICfgProcessor writer) {
        // nothing to do
    }
    
    
    /**
     * Single instance
     */
    public static final DefaultValueProvider INSTANCE = new DefaultValueProvider();
}
