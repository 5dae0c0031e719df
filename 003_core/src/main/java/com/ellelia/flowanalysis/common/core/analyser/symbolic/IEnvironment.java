package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;

import java.util.ArrayList;

/**
 * Environment is a {@link ISimpleLValueTable} with additional ability of globals SimpleLValues awareness.
 * It is a part of {@link SimulationState}
 */
public interface IEnvironment extends ISimpleLValueTable {
	
	/**
	 * @return Globals table 
	 */
	ISimpleLValueTable globals();
	
	/**
	 * @return collection of stack methods' {@link IMethodVariables}
	 */
	ArrayList<IMethodVariables> getCallsStackVariables();
	
	/**
	 * Allow to iterate all localized(with or without a namespace) regions 
	 * @param visitor
	 * @param scalarValue
	 */
	void visitLocalizedReferences( ILocalizedReferenceVisitor visitor, Region scalarValue);
}
