/*
 * Path builder factory whose builders grow paths backward: it only fixes the growth type to
 * BACKWARD and takes all other creation and setup, including the plain DepthFirstPathBuilder, from
 * AbstractPathBuilderFactory.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;
import com.ellelia.flowanalysis.common.core.analyser.IPathLengthValidator;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

public class BackwardPathBuilderFactory extends AbstractPathBuilderFactory{
	
	public BackwardPathBuilderFactory(IListenersFactory creatorsFactory, IProgressMonitor progressMonitor, IFAPreferences faProperties, IPathLengthValidator pathLengthValidator){
		super(creatorsFactory, progressMonitor, faProperties, pathLengthValidator);
	}

	@Override
	public PathGrowthEvent.Type getGrowthType() {
		return PathGrowthEvent.Type.BACKWARD;
	}

}
