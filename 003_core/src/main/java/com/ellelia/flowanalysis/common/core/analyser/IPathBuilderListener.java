package com.ellelia.flowanalysis.common.core.analyser;

import java.util.List;

public interface IPathBuilderListener {

	/**
	 * Shared empty array for callers that have no listeners.
	 */
	public static final IPathBuilderListener[] EMPTY = new IPathBuilderListener[0];

	/**
	 * Notification when main loop of building paths is started.
	 */
	void builderStarted();

	/**
	 * Notification when processing of path is started.<br>
	 * There is also pathCancelled and pathFinished api to separate these phases
	 * because they can occur at different times for different paths.
	 */
	void builderStarted(FlowPath flowPath);

	void builderFinished();

	/**
	 * The instruction carries the reason the path was stopped.
	 */
	void pathCancelled(FlowPath path, IPathGrowthListener pathGrowthListener, PathBuildingInstruction instruction);

	void pathFinished(FinishedFlowPath path);

	/**
	 * Hands over the paths still unfinished when building stops.
	 */
	void pathBuildingCancelled(IPathGrowthListener listener, PathBuildingInstruction instruction, List<FlowPath> unfinishedPathsLeft);

}
