/*
 * Visitor with one visit overload for each of five reference kinds. Java picks the overload from
 * the argument's static type, so callers must pass the concrete reference class.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.ParameterReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ReturnedRegionReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimpleLValueReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.TargetObjectReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ThrownRegionReference;

public interface IReferenceVisitor {

	void visit(ParameterReference reference);
	
	void visit(SimpleLValueReference reference);

	void visit(ReturnedRegionReference reference);
	
	void visit(TargetObjectReference reference);

	void visit(ThrownRegionReference reference);

}
