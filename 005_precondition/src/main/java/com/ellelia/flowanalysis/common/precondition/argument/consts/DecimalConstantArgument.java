/*
 * Wraps a decimal constant whose value is a BigDecimal. Its text is that value's toString, and
 * equality and hashing follow the wrapped constant.
 */
package com.ellelia.flowanalysis.common.precondition.argument.consts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.math.BigDecimal;

/**
 * 有理数常量类
 *
 */
public class DecimalConstantArgument extends ConstArgument {
    /** 有理数常量 */
    private DecimalConstant _value;
    
    public DecimalConstantArgument(DecimalConstant value) {
        // Reads the type from the constant, so the constant must be non-null.
        super(value.getType());
        _value = value;
    }
    
    public BigDecimal getValue(){
        return _value.getValue();
    }
    
    @Override
    public DecimalConstantArgument createCloneObject(IdentityHashMap aClones) {
        // Constants are shared rather than copied when cloned.
        return this;
    }
    
    @Override
    public String getKind() {
        return "DecimalConstant";
    }
    
    @Override
    public String getPresentation() {
        // BigDecimal.toString may use exponent form: for example, an unscaled value of 1 with
        // scale -3 prints "1E+3".
        return _value.getValue().toString();
    }
    
    @Override
    public void accept(IArgumentVisitor aVisitor) {
        aVisitor.visitDecimalConstantArgument(this);
    }
    
    @Override
    public int hashCode() {
        return _value.hashCode();
    }
    
    @Override
    public boolean equals(Object aObj) {
        if (!(aObj instanceof DecimalConstantArgument)) {
            return false;
        }
        
        DecimalConstantArgument other = (DecimalConstantArgument)aObj; 
        // Equal only to another decimal argument whose wrapped constant is equal.
        return other._value.equals(this._value);
    }

}
