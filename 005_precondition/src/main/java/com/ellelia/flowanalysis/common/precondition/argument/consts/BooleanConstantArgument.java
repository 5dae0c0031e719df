/*
 * Wraps a boolean constant from the expression model. Its text is "true" or "false", and equality
 * and hashing defer to the wrapped constant.
 */
package com.ellelia.flowanalysis.common.precondition.argument.consts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * boolean常量参数
 *
 */
public class BooleanConstantArgument extends ConstArgument {
    /** Boolean常量 */
    private BooleanConstant _constant;
    
    public BooleanConstantArgument(BooleanConstant constant) {
        // The constant must be non-null, since its type is read before it is stored.
        super(constant.getType());
        _constant = constant;
    }
    
    /**
     * 获取boolean值
     * 
     * @return boolean值
     */
    public boolean getValue() {
        return _constant.getValue();
    }
    
    @Override
    public BooleanConstantArgument createCloneObject(IdentityHashMap aClones) {
        // Clones share this object, and the base deepClone still records it as its own copy in the
        // map.
        return this;
    }
    
    @Override
    public String getKind() {
        return "BooleanConstant";
    }
    
    @Override
    public String getPresentation() {
        return Boolean.toString(_constant.getValue());
    }
    
    @Override
    public void accept(IArgumentVisitor aVisitor) {
        aVisitor.visitBooleanConstantArgument(this);
    }
    
    @Override
    public int hashCode() {
        return _constant.hashCode();
    }
    
    @Override
    public boolean equals(Object aObj) {
        if (!(aObj instanceof BooleanConstantArgument)) {
            return false;
        }
        
        BooleanConstantArgument other = (BooleanConstantArgument)aObj;
        // Only another BooleanConstantArgument can be equal, and only when the wrapped constants
        // are equal.
        return other._constant.equals(this._constant);
    }
    
}
