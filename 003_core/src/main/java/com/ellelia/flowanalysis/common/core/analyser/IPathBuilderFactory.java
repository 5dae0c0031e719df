/*
 * Creates path builders on a PathBuildingEnvironment: a reusable builder paired with a length
 * validator, or a depth-first builder from a path, acceptor, loop-body flag and passing number.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.DepthFirstPathBuilder;

public interface IPathBuilderFactory {

	public ReusablePathBuilder createPathBuilder(PathBuildingEnvironment env, IPathLengthValidator pathLengthValidator);

	public DepthFirstPathBuilder createDepthFirstPathBuilder(FlowPath path, DepthFirstPathBuilder.IPathAcceptor acceptor, PathBuildingEnvironment env,
			boolean addLoopBodiesIfAllowed, int passingNumber);

}
