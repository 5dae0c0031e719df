package com.ellelia.flowanalysis.common.precondition.trace.element;

import com.ellelia.flowanalysis.common.precondition.argument.base.CallableVariableArgument;

/**
 * Class represents a trace element for callable variable arguments.
 *
 * @param <T> Callable argument stored in this object
 */
public abstract class CallableVarArgTraceElement<T extends CallableVariableArgument> implements ITraceElement<T> {

	private final T _argument;
	
	/**
	 * Constructor of the base CallableVarArgTraceElement
	 * 
	 * @param argument callable argument stored in the current object
	 */
	public CallableVarArgTraceElement(T argument) {
		_argument = argument;
	}
	
	/**
	 * Retrieves the Argument wrapped by this class
	 * 
	 * @return An Argument stored inside the current object
	 */
	public T getArgument() {
		return _argument;
	}
	
	@Override
	public int hashCode() {
		// Equality and hashing depend only on the argument, so elements of different subclasses
		// wrapping equal arguments are equal.
		return _argument.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof CallableVarArgTraceElement)) {
			return false;
		}
		
		CallableVarArgTraceElement<?> other = (CallableVarArgTraceElement<?>)obj; 
		
		return _argument.equals(other._argument);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Arg: ").append(_argument.toString());
		// The identity hash tells apart argument objects that print the same, which helps when
		// debugging shared instances.
		sb.append(" id: [").append(System.identityHashCode(_argument)).append("]");
		return sb.toString();
	}
}
