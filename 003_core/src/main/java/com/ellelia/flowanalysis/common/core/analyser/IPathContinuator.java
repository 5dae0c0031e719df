/*
 * Extends flow paths: holds a replaceable IMethodAnalysisGuide, accepts paths with their building
 * context, creates a starting path, and exposes the environment and a per-path following-elements
 * builder.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;

public interface IPathContinuator {
	
	public void setMethodAnalysisGuide(final IMethodAnalysisGuide methodAnalysisGuide);

	public IMethodAnalysisGuide getMethodAnalysisGuide();

	public void add(FlowPath flowPath, PathBuildingContext pathBuildingContext);

	public FlowPath createStartingPath(IControlFlowElement startElement);

	public PathBuildingEnvironment getPathBuildingEnvironment();

	public FollowingElementsBuilder getFollowingElementsBuilder(FlowPath flowPath);

}
