/*
 * Adds a call number and a show-number flag to a parent-aware variable argument. Both fields take
 * part in equality and hashing, and subclasses supply the rest of the comparison through
 * equalsIgnoreCallNumbers. The number is appended to the used name as a suffix only when the flag
 * is set and the global method-call description format is on.
 */
package com.ellelia.flowanalysis.common.precondition.argument.base;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;

import java.util.Objects;

/**
 * 可以被调用的变量定义参数，调用序号在构造函数里设置
 */
public abstract class CallableVariableArgument extends ParentableVariableArgument
		implements Comparable<CallableVariableArgument> {
	
	@Override
	public int compareTo(CallableVariableArgument aOther) {
		// Orders by call number alone. For example, numbers 2 and 5 give a negative result.
		return Integer.compare(_callNumber, aOther._callNumber);
	}
	
	
	/**
	 * 是否需要输出调用序号
	 */
	private boolean _bShowCallNumber;
	
	
	/**
	 * @param aShouldShowCallNumber
	 */
	public void setShouldShowCallNumber(boolean aShouldShowCallNumber) {
		this._bShowCallNumber = aShouldShowCallNumber;
	}
	
	
	/**
	 * @return _bShowCallNumber
	 */
	public boolean shouldShowCallNumber() {
		return _bShowCallNumber;
	}
	
	/** 被调用的序号 */
	private int _callNumber;
	
	
	/**
	 * 设置调用序号
	 * 
	 * @param aCallNumber 调用序号
	 */
	public void setCallNumber(int aCallNumber) {
		this._callNumber = aCallNumber;
	}
	
	
	/**
	 * @return 调用序号
	 */
	public int getCallNumber() {
		return _callNumber;
	}
	
	
	@Override
	public int hashCode() {
		// Hashes only the two fields that equals checks first, so objects that are equal under
		// equals always hash alike.
		return Objects.hash(_bShowCallNumber, _callNumber);
	}
	
	
	@Override
	public String getVarUsedName() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.getVarUsedName());
		// Both conditions must hold. With the flag set and the format on, name "a" and number 3
		// give "a#3"; otherwise the result is just "a".
		if (_bShowCallNumber &&
				FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
			sb.append(getCallNumberSuffix());
		}
		return sb.toString();
	}
	
	
	public boolean equals(Object aObj) {
		if (!(aObj instanceof CallableVariableArgument)) {
			return false;
		}
		CallableVariableArgument other = (CallableVariableArgument)aObj;
		if (_bShowCallNumber != other._bShowCallNumber) {
			return false;
		}
        if (_callNumber != other._callNumber) {
            return false;
        }
		return equalsIgnoreCallNumbers(other);
	}
	
	
	/**
	 * 跟equals的区别是不判断调用序号
	 * 
	 * @param aObj
	 * @return
	 */
	public abstract boolean equalsIgnoreCallNumbers(Object aObj);
	
	
	/**
	 * 跟equalsIgnoreCallNumbers的区别是不判断方法的参数
	 * 
	 * @param aObj
	 * @return
	 */
	public abstract boolean equalsIgnoringParametersAndCallNumers(Object aObj);
	
	
	/**
	 * @param callNumber
	 */
	public CallableVariableArgument(int callNumber) {
		// New instances show their call number by default.
		this._bShowCallNumber = true;
		this._callNumber = callNumber;
	}
	
	
	/**
	 * 根据调用号来生成对应的后缀
	 * 
	 * @return 调用号
	 */
	protected String getCallNumberSuffix() {
		return "#" + _callNumber;
	}
}
