/*
 * Builds path builders for flow analysis and equips them with validators and listeners. The
 * general builder's search algorithm is chosen from a global property each time one is created.
 * The depth-first variant always uses CheckPointsPathBuilder. Both go through initialize, which
 * adds the validators, applies the configured path limit where the builder supports one, and
 * attaches listeners.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.BreadthFirstPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.BreadthFirstPathBuilderWithPathCutting;
import com.ellelia.flowanalysis.common.core.analyser.ElementsProviderFactory;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathContinuator;
import com.ellelia.flowanalysis.common.core.analyser.IPathLengthValidator;
import com.ellelia.flowanalysis.common.core.analyser.NewDepthFirstPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.NoPatternRepetitionValidator;
import com.ellelia.flowanalysis.common.core.analyser.NoRecursionValidator;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.ReusablePathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CheckPointsPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.DepthFirstPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IPathNumberLimitedPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.ProgressMonitorCancelValidator;
import com.ellelia.flowanalysis.common.core.util.SinglePathValidator;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

public class PathBuilderFactory implements IPathBuilderFactory {

	private IProgressMonitor _progressMonitor = null;
	private final IFAPreferences _faProperties;
	private final IPathLengthValidator _lengthValidator;
	private final ElementsProviderFactory _elementsProviderFactory = new ElementsProviderFactory();
	private final IListenersFactory _listenersFactory;

	public PathBuilderFactory(IListenersFactory listenersFactory, IProgressMonitor progressMonitor,
			IFAPreferences faProperties, IPathLengthValidator pathLengthValidator) {
		_listenersFactory = listenersFactory;
		_progressMonitor = progressMonitor;
		_lengthValidator = pathLengthValidator;
		_faProperties = faProperties;
	}

	@Override
	public ReusablePathBuilder createPathBuilder(
			PathBuildingEnvironment environment,
			IPathLengthValidator validator) {
		// Read on each call, so a changed property affects the next builder: "dfs" selects
		// depth-first, "bfsWithCut" selects breadth-first with path cutting, and any other value,
		// including null, selects plain breadth-first.
		String pathBuildingAlgorithm = FAGlobalProperties.INSTANCE
				.getPathBuildingAlgorithm();
		ReusablePathBuilder pathBuilder;
		IPathContinuator pathContinuator = _elementsProviderFactory.getElementsProvider(environment);

		if ("dfs".equals(pathBuildingAlgorithm)) { //$NON-NLS-1$
			pathBuilder = new NewDepthFirstPathBuilder(pathContinuator);
		} else if ("bfsWithCut".equals(pathBuildingAlgorithm)) { //$NON-NLS-1$
			pathBuilder = new BreadthFirstPathBuilderWithPathCutting(pathContinuator);
		} else {
			pathBuilder = new BreadthFirstPathBuilder(pathContinuator);
		}

		// Length validation is always on here, and a null validator falls back to the one given to
		// the constructor.
		initialize(pathBuilder, true, environment, validator == null ? _lengthValidator : validator);

		return pathBuilder;
	}

	/**
	 * Length validation is optional here and, when on, always uses the constructor's validator
	 * rather than a caller-supplied one.
	 */
	@Override
	public DepthFirstPathBuilder createDepthFirstPathBuilder(FlowPath startingPath, 
			DepthFirstPathBuilder.IPathAcceptor pathAcceptor,
			PathBuildingEnvironment environment,
			boolean bPathLengthValidation,
			int maxPathsCount) {
		IPathContinuator pathContinuator = _elementsProviderFactory.getElementsProvider(environment);

		DepthFirstPathBuilder pathBuilder = new CheckPointsPathBuilder(pathContinuator, startingPath, pathAcceptor, environment, maxPathsCount);

		initialize(pathBuilder, bPathLengthValidation, environment, _lengthValidator);

		return pathBuilder;
	}

	/**
	 * The cancellation validator is added first and the length validator last. The single-path
	 * filter is added only when path ids are configured; the pattern-repetition and recursion
	 * validators are added to every builder.
	 */
	private void initialize(AbstractPathBuilder pathBuilder, boolean bPathLengthValidation,
			PathBuildingEnvironment environment, IPathLengthValidator validator) {
		pathBuilder.addPathValidator(new ProgressMonitorCancelValidator(_progressMonitor));

		if (FAGlobalProperties.INSTANCE.getSinglePathIds().size() > 0) {
			pathBuilder.addPathValidator(new SinglePathValidator(FAGlobalProperties.INSTANCE.getSinglePathIds()));
		}

		pathBuilder.addPathValidator(new NoPatternRepetitionValidator());
		pathBuilder.addPathValidator(NoRecursionValidator._INSTANCE);

		if (bPathLengthValidation) // analyzer path builder
		{
			pathBuilder.addPathValidator(validator);
		}

		//Set max paths count limit
		if (pathBuilder instanceof IPathNumberLimitedPathBuilder) {
			((IPathNumberLimitedPathBuilder) pathBuilder).setMaxPathsCount(_faProperties.getMaxPathsCount());
		}

		// Builder listeners are added only when a listeners factory was supplied. The growth
		// listener comes from the environment's incremental analysis part and is added to every
		// builder.
		addPathBuilderListeners(pathBuilder);
		pathBuilder.addPathGrowthListener(environment.getIncrementalAnalysisEnvironment().getPathGrowthListener());
	}

	/**
	 * A null listeners factory is allowed and leaves the builder without builder listeners.
	 */
	private void addPathBuilderListeners(AbstractPathBuilder pathBuilder) {
		if (_listenersFactory != null) {
			IPathBuilderListener[] pathBuilderListeners = _listenersFactory.createPathBuilderListeners();
			for (IPathBuilderListener pathBuilderListener : pathBuilderListeners) {
				pathBuilder.addPathBuilderListener(pathBuilderListener);
			}
		}
	}
}
