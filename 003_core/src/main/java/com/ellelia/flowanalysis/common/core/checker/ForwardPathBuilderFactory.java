/*
 * Path builder factory for forward growth: it fixes the growth type to FORWARD and substitutes a
 * CheckPointsPathBuilder for the depth first builder. The reusable builder choice and the shared
 * validator and listener setup still come from AbstractPathBuilderFactory.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPathContinuator;
import com.ellelia.flowanalysis.common.core.analyser.IPathLengthValidator;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CheckPointsPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.DepthFirstPathBuilder;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

public class ForwardPathBuilderFactory extends AbstractPathBuilderFactory{
	
	public ForwardPathBuilderFactory(IListenersFactory creatorsFactory, IProgressMonitor progressMonitor, IFAPreferences faProperties, IPathLengthValidator pathLengthValidator){
		super(creatorsFactory, progressMonitor, faProperties, pathLengthValidator);
	}

	@Override
	public PathGrowthEvent.Type getGrowthType() {
		return PathGrowthEvent.Type.FORWARD;
	}

	/**
	 * Receives exactly the arguments the base would give to DepthFirstPathBuilder; the base class
	 * then initializes the result like the default builder, including the preference path count if
	 * CheckPointsPathBuilder implements IPathNumberLimitedPathBuilder.
	 */
	@Override
	protected DepthFirstPathBuilder createDepthFirstPathBuilder(IPathContinuator pathContinuator, FlowPath startingPath, DepthFirstPathBuilder.IPathAcceptor pathAcceptor, PathBuildingEnvironment environment, int maxPathsCount) {
		return new CheckPointsPathBuilder(pathContinuator, startingPath, pathAcceptor, environment, maxPathsCount);
	}

}
