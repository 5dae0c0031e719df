package com.ellelia.flowanalysis.common.precondition.argument.base;

import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.HashSet;
import java.util.Set;

/**
 * Typed variable description shown as its used name in braces: for example "{a}", or the variable
 * id in braces when one is set. It reports itself as the one variable it uses, in a fresh mutable
 * set. It derives a description-type text from its model type through UArgument and narrows
 * cloning to VariableArgument.
 */
public abstract class VariableArgument extends TypedArgument {

    /**
     * 表示为用花括号包起来的变量使用名
     */
    @Override
    public String getPresentation() {
        StringBuilder presentation = new StringBuilder();
        presentation.append("{");
        presentation.append(getVarUsedName());
        presentation.append("}");
        return presentation.toString();
    }
    
    /**
     * 返回只包含自身的参数集合
     */
    public Set<VariableDescriptionArgument> collectVarDescArguments() {
        Set<VariableDescriptionArgument> result = new HashSet<>();
        result.add(this);
        return result;
    }
    
    protected final String getThisArgumentDescriptionType() {
        return UArgument.getPresentationType(getType());
    }
    
    @Override
    public abstract VariableArgument createCloneObject(IdentityHashMap aClones) throws CloneNotSupportedException;
}
