package com.ellelia.flowanalysis.common.precondition.trace.element;

import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.io.writer.IJSONWritable;
import com.ellelia.flowanalysis.common.precondition.trace.visitor.ITraceElementVisitor;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;

/**
 * An interface indicates that implementation gathers information about 
 * currently inspected class, method or variable.
 * 
 *
 */
public interface ITraceElement<T extends Argument> extends IDeepCloneable, IJSONWritable {
	
	/**
	 * Retrieves an instance of the {@link Argument} object currently wrapped
	 * by implementation
	 * 
	 * @return An implementation of the {@link Argument} interface wrapped by 
	 * implementation
	 */
	T getArgument();
	
	
	/**
	 * A visitor pattern necessity
	 * 
	 * @param visitor {@link ITraceElementVisitor} 
	 */
	public void accept(ITraceElementVisitor visitor);

}
