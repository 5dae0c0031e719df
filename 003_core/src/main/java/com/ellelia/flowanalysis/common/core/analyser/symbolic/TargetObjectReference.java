/*
 * Reference to the target object of the method currently being simulated. Reading resolves through
 * the top entry of the environment's call stack, while writing stores the region into a flat
 * method-variables record as its this-reference region.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IReferenceVisitor;

public class TargetObjectReference extends LocalizedReference {

	private final String _thisReferenceName;

	TargetObjectReference(int simpleLValueTableIdentifier, String thisReferenceName) {
		super(simpleLValueTableIdentifier);
		_thisReferenceName = thisReferenceName;
	}

	public void accept(IReferenceVisitor visitor) {
		visitor.visit(this);
	}

	public Region getRegion(PathSimulationState simulationState) {
		IMethodVariables methodVariables = simulationState.getEnvironment().peekCallStackVariables();
		return methodVariables.getTargetObjectRegion();
	}

	public void setRegion(SliceEnvironment.FlatMethodVariables methodVariables, Region region) {
		// The cast requires a ScalarRegion; any other region kind fails here with a
		// ClassCastException.
		methodVariables.setThisReferenceRegion((ScalarRegion)region);
	}

	public String getThisReferenceName() {
		return _thisReferenceName;
	}
}
