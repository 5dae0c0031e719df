/*
 * Reference to the region holding the currently thrown value, read straight from the simulation
 * environment.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IReferenceVisitor;

public class ThrownRegionReference extends LocalizedReference {

	public ThrownRegionReference(int simpleLValueTableIdentifier) {
		super(simpleLValueTableIdentifier);
	}

	public void accept(IReferenceVisitor visitor) {
		visitor.visit(this);
	}
	
	public Region getRegion(PathSimulationState simulationState) {
		return simulationState.getEnvironment().getThrownRegion();
	}

	/**
	 * Setting is a no-op, so the thrown region changes only through the environment.
	 */
	public void setRegion(SliceEnvironment.FlatMethodVariables methodVariables, Region region) {
		// do nothing
	}
}
