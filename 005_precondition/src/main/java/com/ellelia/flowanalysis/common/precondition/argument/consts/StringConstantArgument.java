/*
 * Wraps a string constant whose text depends on the global method-call description format, which
 * is read again on each call. With the format on, the name is the raw value and the presentation
 * is the used name in braces. With it off, both the name and the presentation are the value in
 * double quotes. Unlike the other constants, it reports itself as a collected variable
 * description.
 */
package com.ellelia.flowanalysis.common.precondition.argument.consts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.HashSet;
import java.util.Set;

/**
 * 字符串常量参数
 *
 */
public class StringConstantArgument extends ConstArgument {
    /** 字符串常量 */
    private StringConstant _constant;
    
    /**
     * 构造函数
     * 
     * @param constant 字符串常量
     */
    public StringConstantArgument(StringConstant constant) {
        super(constant.getType());
        _constant = constant;
    }
    
    @Override
    public StringConstantArgument createCloneObject(IdentityHashMap aClones) {
        return this;
    }
    
    @Override
    public String getKind() {
        return "StringConstant";
    }
    
    /**
     * 获取字符串值,旧输出格式下加上双引号
     * 
     * @return
     */
    public String getName() {
        if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
            // For example, the value abc gives abc here and "abc" in the other branch.
            return _constant.getStringValue();
        } else {
            StringBuilder presentation = new StringBuilder();
            presentation.append("\"");
            presentation.append(_constant.getStringValue());
            presentation.append("\"");
            return presentation.toString();
        }
    }
    
    /**
     * 方法调用描述格式下用花括号包起来的变量使用名,否则同getName
     */
    @Override
    public String getPresentation() {
        // Here getVarUsedName returns the variable id if one is set, and otherwise getName, so abc
        // shows as {abc}. getName must not call getPresentation, or the two would recurse.
        if (FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
            StringBuilder presentation = new StringBuilder();
            presentation.append("{");
            presentation.append(getVarUsedName());
            presentation.append("}");
            return presentation.toString();
        } else {
            return getName();
        }
    }
    
    /**
     * 返回只包含自身的参数集合
     */
    @Override
    public Set<VariableDescriptionArgument> collectVarDescArguments() {
        // Returns a fresh mutable set holding only this argument, in place of the empty set from
        // ConstArgument.
        Set<VariableDescriptionArgument> result = new HashSet<>();
        result.add(this);
        return result;
    }
    
    
    @Override
    public void accept(IArgumentVisitor aVisitor) {
        aVisitor.visitStringConstantArgument(this);
    }
    
    @Override
    public int hashCode() {
        // Hash and equality ignore the format setting and depend only on the wrapped constant.
        return _constant.hashCode();
    }
    
    
    @Override
    public boolean equals(Object aObj) {
        if (!(aObj instanceof StringConstantArgument)) {
            return false;
        }
        
        StringConstantArgument other = (StringConstantArgument)aObj;
        return other._constant.equals(this._constant);
    }
    
}
