/*
 * Treats a model type itself as a constant: its presentation is the type's name, and so are its
 * name and description type. Equality and hashing compare the held types, and visitors receive it
 * through visitTypeArgument.
 */
package com.ellelia.flowanalysis.common.precondition.argument.consts;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * 类型常量参数，以类型本身的名字作为表示
 *
 */
public class TypeConstantArgument extends ConstArgument {
    
    public TypeConstantArgument(IModelGeneralType type) {
        super(type);
    }
    
    @Override
    public TypeConstantArgument createCloneObject(IdentityHashMap aClones) {
        // Shared on cloning, like the other constants.
        return this;
    }
    
    @Override
    public String getKind() {
        return "TypeConstant";
    }
    
    @Override
    public String getPresentation() {
        return getType().getName();
    }
    
    @Override
    public void accept(IArgumentVisitor aVisitor) {
        aVisitor.visitTypeArgument(this);
    }
    
    @Override
    public int hashCode() {
        return getType().hashCode();
    }
    
    @Override
    public boolean equals(Object aObj) {
        if (!(aObj instanceof TypeConstantArgument)) {
            return false;
        }
        
        TypeConstantArgument other = (TypeConstantArgument)aObj;
        // Two type constants are equal exactly when their types are equal, which matches the
        // type-based hashCode.
        return other.getType().equals(getType());
    }
}
