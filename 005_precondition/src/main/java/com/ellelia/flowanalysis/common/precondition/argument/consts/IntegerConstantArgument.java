/*
 * Wraps an integer constant whose value is a BigInteger, printed as full decimal text. Equality
 * and hashing follow the wrapped constant, cloning returns this, and visitors get the
 * integer-specific callback.
 */
package com.ellelia.flowanalysis.common.precondition.argument.consts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Integer常量参数
 *
 */
public class IntegerConstantArgument extends ConstArgument {
    /** 整型常量 */
    private IntegerConstant _constant;
    
    public IntegerConstantArgument(IntegerConstant constant) {
        // The constant is dereferenced here, so it can't be null afterwards; the null-tolerant
        // hash in hashCode therefore always hashes a real object.
        super(constant.getType());
        _constant = constant;
    }
    
    /**
     * 获取BigInteger
     * 
     * @return
     */
    public BigInteger getValue() {
        return _constant.getValue();
    }
    
    /**
     * 获取int值
     * @return
     */
    public int intValue() {
        // Keeps only the low 32 bits: 2^32 + 5 gives 5, and 2^31 gives -2147483648.
        return _constant.getValue().intValue();
    }
    
    @Override
    public IntegerConstantArgument createCloneObject(IdentityHashMap aClones) {
        return this;
    }
    
    @Override
    public String getKind() {
        return "IntegerConstant";
    }
    
    @Override
    public String getPresentation() {
        // The printed text uses the full value, matching what equality sees.
        return _constant.getValue().toString();
    }
    
    @Override
    public void accept(IArgumentVisitor aVisitor) {
        aVisitor.visitIntegerConstantArgument(this);
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(_constant);
    }
    
    @Override
    public boolean equals(Object aObj) {
        if (!(aObj instanceof IntegerConstantArgument)) {
            return false;
        }
        
        IntegerConstantArgument other = (IntegerConstantArgument)aObj;
        // Equal only to another integer argument whose wrapped constant is equal.
        return other._constant.equals(this._constant);
    }
    
}
