/*
 * Base for constant arguments, which hold a model type but no variable. Containment checks always
 * fail, no variable description is collected, and constants always count as correct. The name is
 * the presentation, and the description type is the type's name.
 */
package com.ellelia.flowanalysis.common.precondition.argument.consts;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.base.TypedArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;

import java.util.Collections;
import java.util.Set;

/**
 * 常量参数
 *
 */
public abstract class ConstArgument extends TypedArgument {
    /** 常量类型 */
    private IModelGeneralType _type;
    
    /**
     * 构造函数
     * @param type 类型信息
     */
    public ConstArgument(IModelGeneralType type) {
        _type = type;
    }
    
    @Override
    public String getVariableDescriptionType() {
        // Requires a non-null type, because the name is read from it.
        return getType().getName(); //由于不属于实质性变量,没有变量定义类型,取所属类型
    }
    
    @Override
    public IModelGeneralType getType() {
        return _type;
    }
    
    @Override
    public boolean isCorrect() {
        return true;
    }
    
    @Override
    public boolean contains(Argument aArgument, boolean bConsiderParameters) {
        return false;
    }
    
    @Override
    public boolean contains(ILValue aLValue) {
        return false;
    }
    
    @Override
    public Set<VariableDescriptionArgument> collectVarDescArguments() {
        // Returns an immutable empty set, so callers must not add to it.
        return Collections.emptySet();
    }
    
    @Override
    public String getName() {
        // Subclasses that override getPresentation to use getName must also override getName, or
        // the two would call each other endlessly.
        return getPresentation();
    }


}
