/*
 * Builds and configures path builders for flow analysis, leaving only the growth direction to
 * subclasses through getGrowthType. Both public factory methods get an IPathContinuator from the
 * shared ElementsProviderFactory for the environment and direction, construct a builder, and then
 * pass it through initialize. initialize attaches validators, the path count limit and listeners.
 * createPathBuilder picks the builder class from the global algorithm setting, while
 * createDepthFirstPathBuilder hands construction to an overridable hook. The monitor, preferences,
 * default length validator and listeners factory are set in the constructor and used for every
 * builder this factory creates.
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
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.ReusablePathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.SeparateCodePartsValidator;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.DepthFirstPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IPathNumberLimitedPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.ProgressMonitorCancelValidator;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

public abstract class AbstractPathBuilderFactory implements IPathBuilderFactory {
	
	/**
	 * Wrapped in a new ProgressMonitorCancelValidator that initialize adds to every builder.
	 */
	private IProgressMonitor _progressMonitor = null;
	
	/**
	 * Supplies the maximum path count for builders that implement IPathNumberLimitedPathBuilder.
	 */
	private final IFAPreferences _faProperties;

	/**
	 * Default length validator, used by createPathBuilder when the caller passes null, and by
	 * createDepthFirstPathBuilder whenever length validation is requested.
	 */
	private final IPathLengthValidator _reusablePathLengthValidator;
	
	/**
	 * One provider factory for all builders; it is asked for a continuator matching the
	 * environment and this factory's growth type.
	 */
	private final ElementsProviderFactory _elementsProviderFactory = new ElementsProviderFactory();	
	/**
	 * May be null, in which case no path builder listeners are attached.
	 */
	private final IListenersFactory _listenersFactory;
	
	protected AbstractPathBuilderFactory(IListenersFactory listenersFactory, IProgressMonitor progressMonitor, IFAPreferences faProperties, IPathLengthValidator pathLengthValidator) {
		_listenersFactory = listenersFactory;
		_progressMonitor = progressMonitor;
		_reusablePathLengthValidator = pathLengthValidator;
		_faProperties = faProperties;
	}
	
	@Override
	public ReusablePathBuilder createPathBuilder(PathBuildingEnvironment environment, IPathLengthValidator sPathLengthValidator) {
		// Read on every call, so a changed setting applies to the next builder created.
		final String pathBuildingAlgorithm = FAGlobalProperties.INSTANCE.getPathBuildingAlgorithm();
		final IPathContinuator pathContinuator = _elementsProviderFactory.getElementsProvider(environment, getGrowthType());
		
		final ReusablePathBuilder pathBuilder;
		// "dfs" and "bfsWithCut" must match exactly; any other value, including null, falls back
		// to the plain BreadthFirstPathBuilder.
		if("dfs".equals(pathBuildingAlgorithm)) { //$NON-NLS-1$
			pathBuilder = new NewDepthFirstPathBuilder(pathContinuator);
		} else if("bfsWithCut".equals(pathBuildingAlgorithm)) { //$NON-NLS-1$
			pathBuilder = new BreadthFirstPathBuilderWithPathCutting(pathContinuator);
		} else {
			pathBuilder = new BreadthFirstPathBuilder(pathContinuator);
		}		
		
		// Length validation is always on here; a caller's validator replaces the default, while
		// null selects _reusablePathLengthValidator.
		initialize(pathBuilder, true, environment, sPathLengthValidator == null ? _reusablePathLengthValidator : sPathLengthValidator);
		return pathBuilder;
	}

	@Override
	public DepthFirstPathBuilder createDepthFirstPathBuilder(FlowPath startingPath, DepthFirstPathBuilder.IPathAcceptor pathAcceptor, PathBuildingEnvironment environment, boolean bPathLengthValidation, final int maxPathsCount)
	{
		// Construction goes through the protected overload so a subclass chooses the concrete
		// builder, while initialize still applies the common setup.
		final DepthFirstPathBuilder pathBuilder = createDepthFirstPathBuilder(_elementsProviderFactory.getElementsProvider(environment, getGrowthType()), startingPath, pathAcceptor, environment, maxPathsCount);
		// Unlike createPathBuilder, the caller can switch length validation off but cannot supply
		// its own validator.
		initialize(pathBuilder, bPathLengthValidation, environment, _reusablePathLengthValidator);
		return pathBuilder;
	}

	protected DepthFirstPathBuilder createDepthFirstPathBuilder(IPathContinuator pathContinuator, FlowPath startingPath, DepthFirstPathBuilder.IPathAcceptor pathAcceptor, PathBuildingEnvironment environment, final int maxPathsCount) {
		return new DepthFirstPathBuilder(pathContinuator, startingPath, pathAcceptor, environment, maxPathsCount);
	}
	
	/**
	 * Direction given to the elements provider factory; BackwardPathBuilderFactory returns
	 * BACKWARD and ForwardPathBuilderFactory returns FORWARD.
	 */
	public abstract PathGrowthEvent.Type getGrowthType();
	
	/**
	 * Order of setup: cancel, pattern repetition and recursion validators, then the optional
	 * separate code parts and length validators, the path count limit, the factory listeners, and
	 * last the incremental analysis growth listener.
	 */
	private void initialize(AbstractPathBuilder pathBuilder, boolean bPathLengthValidation, final PathBuildingEnvironment environment, final IPathLengthValidator pathLengthValidator) {
		pathBuilder.addPathValidator(new ProgressMonitorCancelValidator(_progressMonitor));
		pathBuilder.addPathValidator(new NoPatternRepetitionValidator());
		// One shared NoRecursionValidator instance serves all builders, whereas the cancel and
		// pattern repetition validators are created per builder.
		pathBuilder.addPathValidator(NoRecursionValidator._INSTANCE);
		{ 
			// Only whether the value is non-blank matters; its content is not parsed, so "  "
			// leaves the validator off while any other text turns it on.
			String checkerSpecificProperties_ImpossiblePaths = FAGlobalProperties.INSTANCE.getTestConfigPropertyString("com.ellelia.xtest.checker.flowanalysis.impossiblePaths", "", null); //$NON-NLS-1$ //$NON-NLS-2$
			// any configured impossible paths setting enables the separate code parts validation
			boolean onePair = checkerSpecificProperties_ImpossiblePaths.trim().length()>0; 
			if(onePair){			
				pathBuilder.addPathValidator(new SeparateCodePartsValidator());
			}	
		}

		if (bPathLengthValidation) {
			pathBuilder.addPathValidator(pathLengthValidator);
		}
		
		// The preference value is set after construction, so it governs any depth first builder
		// implementing this interface, whatever maxPathsCount it was constructed with.
		if (pathBuilder instanceof IPathNumberLimitedPathBuilder) {
			((IPathNumberLimitedPathBuilder)pathBuilder).setMaxPathsCount(_faProperties.getMaxPathsCount());
		}

		addPathBuilderListeners(pathBuilder);
		
		// getIncrementalAnalysisEnvironment() is dereferenced without a check, so the environment
		// must provide one.
		pathBuilder.addPathGrowthListener(environment.getIncrementalAnalysisEnvironment().getPathGrowthListener());
	}

	private void addPathBuilderListeners(AbstractPathBuilder pathBuilder) {
		if (_listenersFactory != null) {
			// A fresh listener array is requested for each builder rather than reused across
			// builders.
			IPathBuilderListener[] pathBuilderListeners = _listenersFactory.createPathBuilderListeners();
			for (IPathBuilderListener pathBuilderListener : pathBuilderListeners) {
				pathBuilder.addPathBuilderListener(pathBuilderListener);
			}
		}
	}
}
