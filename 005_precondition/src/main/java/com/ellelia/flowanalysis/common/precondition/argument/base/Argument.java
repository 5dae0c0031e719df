package com.ellelia.flowanalysis.common.precondition.argument.base;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Collections;
import java.util.Set;

/**
 * 参数基类
 */
public abstract class Argument implements IDeepCloneable{
    
    /**
     * 获取该参数的文本表示
     */
    public abstract String getPresentation();
    
    /**
     * 
     * @return 该参数是否是有效的
     */
    public abstract boolean isCorrect();
    
    
    /**
     * 判断是否包含aArgument，这里包含分两种，一种是直接相等，另一种是包含其子节点
     * 
     * @param aArgument 另一个参数
     * @param bConsiderParameters 是否考虑参数，对于methodInvocation
     * @return true 包含
     */
    public abstract boolean contains(Argument aArgument, boolean bConsiderParameters);
    
    /**
     * 判断是否包含aLValue，这里包含分两种，一种是直接相等，另一种是包含其子节点
     * 
     * @param aLValue 左值
     * @return true 如果包含aLValue对应的变量或字段
     */
    public abstract boolean contains(ILValue aLValue);
    
    /**
     * 参数访问器接口
     * 
     * @param aVisitor 访问者
     */
    public abstract void accept(IArgumentVisitor aVisitor);
    
    /**
     * 子类必须实现hashCode方法
     */
    public abstract int hashCode();
    
    
    /**
     * 重载equals方法
     * 判断参数aArgument与本对象是否相等
     * 
     * @param aArgument 待比较对象
     * @return true 两者相等
     */
    public abstract boolean equals(Object aArgument);
    
    
    /**
     * 返回实际被用的变量的集合
     * 
     * @return 包含的变量的集合
     */
    public Set<VariableDescriptionArgument> collectVarDescArguments() {
        // The default set is immutable; callers that add to the result must first copy it.
        return Collections.emptySet();
    }
    
    /** 空参数数组 */
    public static final Argument[] EMPTY = new Argument[]{};
    
    
    /**
     * 抽象的clone方法，用于创建新的参数对象
     * 
     * @return 新的参数对象
     * @throws CloneNotSupportedException 不支持的clone
     */
    public abstract Argument createCloneObject(IdentityHashMap aClones) throws CloneNotSupportedException;
    
    
    /**
     * The new clone is registered in aClones only after createCloneObject returns, so a cycle that
     * leads back to this object during its own creation will not find it in the map.
     */
    @Override
    public Argument deepClone(IdentityHashMap aClones) throws CloneNotSupportedException {
        // Constant subclasses return this from createCloneObject, so the map then pairs the object
        // with itself.
        Argument result = createCloneObject(aClones);
        aClones.put(this, result);
        return result;
    }
    
    
    @Override
    public String toString() {
        // Every Argument prints as its presentation, so changing getPresentation also changes log
        // and debug output.
        return getPresentation();
    }
    
    
    /**
     * 获取基于字母排序，返回第一个值的表示
     * 
     * @return 默认直接返回getPresentation的结果
     */
    public String getLexicographicFirstPresentation() {
        return getPresentation();
    }
}
