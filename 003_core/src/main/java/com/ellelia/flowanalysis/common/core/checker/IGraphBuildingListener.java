/*
 * Callbacks that bracket graph building with start and end calls and report each graph's success,
 * with a work item id, or its failure.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;

public interface IGraphBuildingListener {
	
	void onGraphBuildSuccess(IGraphCreationResult result, String workitemId);
	
	void onGraphBuildFailed(IGraphCreationResult result);	
	
	void onGraphsBuildStart();
	
	void onGraphsBuildEnd();
}
