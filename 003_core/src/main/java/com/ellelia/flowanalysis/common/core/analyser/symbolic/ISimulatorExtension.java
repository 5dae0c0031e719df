package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;

/**
 * An interface for extensions of symbolic simulation.
 */
public interface ISimulatorExtension {
	
	/**
	 * Updates an initial simulation state for the given CFG.
	 */
	public void updateSimulationStateForCfg(SimulationState initialState, IMethodCfg methodCfg);

	/**
	 * Clears a saved internal state.
	 */
	void clear();

	/**
	 * Updates a given computed type.
	 */
	public void updateType(RefineableGeneralType refineableGeneralType, IModelType modelType);

	/**
	 * Updates a given computed type.
	 */
	public void updateType(RefineableType refineableType, IModelType modelType);
	
	/**
	 * Updates a component type of a given array. 
	 */
	public void updateComponentType(ArrayRegion arrayRegion, IModelGeneralType componentType);

    /**
     * Types retaining a value when passed to unknown method.
     */
	public String[] getTypesRetainingValueWhenPassedToUnknownMethod();


}
