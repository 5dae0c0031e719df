/*
 * Names a described variable by kind, description type and name, and the signature defaults to the
 * name. Once a variable id is set, it takes the place of the unwrapped presentation as the used
 * name.
 */
package com.ellelia.flowanalysis.common.precondition.argument.base;

import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * 抽象的变量的描述参数类
 */
public abstract class VariableDescriptionArgument extends Argument {


	/**
	 * 获取kind
	 */
	public abstract String getKind();
	
	/**
	 * 获取变量的描述类型
	 * 
	 * @return
	 */
	public abstract String getVariableDescriptionType();
	
	/**
	 * 获取名字
	 * 
	 * @return
	 */
	public abstract String getName();
	
	@Override
	public abstract VariableDescriptionArgument createCloneObject(IdentityHashMap aClones)
	throws CloneNotSupportedException;
	
	public String getUnwrapedPresentation() {
		return getName();
	}
	
	/*
	 * 用于存储变量的名称, 设置后替代表达式作为变量的标识
	 */
	private String _varID;
	
    /**
     * 设置变量id
     * @param aVarID 变量id
     */
    public void setVarID(String aVarID) {
        _varID = aVarID; 
    }
    
	/**
	 * 获取变量对应的名称,如果存在变量id则返回变量id中存储的名称,不存在则直接返回表达式
	 * @return _varID 变量id中存储的名称或表达式
	 */
	public String getVarUsedName() {
		// A null id falls back to the unwrapped presentation. Subclasses may widen that
		// presentation, for example to a parent-qualified name.
		if (_varID != null) {
			return _varID;
		} else {
			return getUnwrapedPresentation();
		}
	}

	/**
	 * 获取签名
	 * @return
	 */
	public String getSignature() {
		return getName();
	}
}
