package com.ellelia.flowanalysis.common.core.analyser.symbolic;

/**
 * An interface used by Symbolic Analyser to describe a method, whose return value or parameter values should be recorded for simulation at higher level. 
 */
public interface IMethodStoreDescriptor {

	boolean isReturnValueStored();
	
	/**
	 * Index selects the parameter whose value should be recorded for the caller's simulation.
	 */
	boolean isParameterValueStored( int index);

}
