/*
 * Renders the DAG of an InequalitiesGraph through DagDumper, labelling each edge with the
 * inequality operator that InequalitiesGraph returns for it.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping;

import com.ellelia.flowanalysis.common.core.graph.DagDumper;
import com.ellelia.flowanalysis.common.core.graph.IEdge;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;

/**
 * Dumper for inequalities graph
 */
public class InequalitiesGraphDumper extends DagDumper {
	public InequalitiesGraphDumper(InequalitiesGraph inequalitiesGraph) {
		super(inequalitiesGraph.getDag());
	}

	@Override
	protected String getEdgeDump(IEdge edge) {
		return InequalitiesGraph.getInequalityOperator(edge).toString();
	}
}
