package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.PathBuildingGuide;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.SimplePathBuildingGuide;
import com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisEnvironment;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;

/**
 * Factory to create path-building environments.
 */
public final class PathBuildingEnvironmentFactory {

    private final IExceptionsFinder _exceptionsFinder;
    private final IMethodCallGraph _methodCallGraph;
    private final ITerminatorsMap _terminatorsMap;
    private final AbstractMethodMatcher<IModelDescriptor> _alwaysAnalyzeFunctionsMatcher;
    private final IGlobalsMap _globalsMap;
    private final IFinalsMap _finalsMap;
    private final IHandlersMap _handlersMap;

    /**
     * Creates new factory.
     * 
     * @param methodCallGraph
     *            Map with calls between methods.
     * @param exceptionsFinder
     *            Finder used to search catchers for exceptions in try-catch
     *            instructions.
     * @param terminatorsMap
     *            Map to obtain terminator matchers.
     * @param alwaysAnalyzeFunctions
     *            Matcher of functions which are always analyzed.
     * @param globalsMap
     *            Globals map
     * @param finalsMap
     *            Finals map
     * @param handlersMap
     *            Handlers map
     */
    public PathBuildingEnvironmentFactory(IMethodCallGraph methodCallGraph, IExceptionsFinder exceptionsFinder, ITerminatorsMap terminatorsMap,
        AbstractMethodMatcher<IModelDescriptor> alwaysAnalyzeFunctions, IGlobalsMap globalsMap, IFinalsMap finalsMap, IHandlersMap handlersMap) {
        _methodCallGraph = methodCallGraph;
        _exceptionsFinder = exceptionsFinder;
        _terminatorsMap = terminatorsMap;
        _alwaysAnalyzeFunctionsMatcher = alwaysAnalyzeFunctions;
        _globalsMap = globalsMap;
        _finalsMap = finalsMap;
        _handlersMap = handlersMap;
    }

    /**
     * Creates a new path-building environment.
     * 
     * @param bSymbolicSimulationEnabled
     *            When set to true, the environment uses
     *            {@link PathBuildingGuide}, otherwise
     *            {@link SimplePathBuildingGuide}.
     * @param methodInfoProvider
     *            Provider of method information.
     * @return new path-building environment
     */
    public PathBuildingEnvironment getUniquePathBuildingEnvironment(boolean bSymbolicSimulationEnabled, IMethodInfoProvider methodInfoProvider) {
        // The incremental environment comes from the shared manager, keyed by the call graph,
        // terminators, handlers and exceptions finder; the guide is built from its call graph, not
        // from the factory's own field.
        final IIncrementalAnalysisEnvironment incrementalEnvironment = IncrementalAnalysisManager.getInstance().getIncrementalAnalysisEnvironment(_methodCallGraph, _terminatorsMap, _handlersMap, _exceptionsFinder);

        final PathBuildingEnvironment result;
        // The flag picks only the guide type; every other argument is the same in both branches.
        result = (bSymbolicSimulationEnabled == true)
            ? createSimulationPathBuildingEnvironment(methodInfoProvider, incrementalEnvironment)
            : createSimplePathBuildingEnvironment(methodInfoProvider, incrementalEnvironment);

        return result;
    }

    private PathBuildingEnvironment createSimulationPathBuildingEnvironment(IMethodInfoProvider methodInfoProvider, IIncrementalAnalysisEnvironment incrementalEnvironment) {
        final PathBuildingEnvironment result;
        // The initial call stack is null for environments made here, so callers must not rely on
        // it.
        result = new PathBuildingEnvironment(incrementalEnvironment, methodInfoProvider, new PathBuildingGuide(incrementalEnvironment.getMethodCallGraph()), null, _terminatorsMap,
            _alwaysAnalyzeFunctionsMatcher, _globalsMap, _finalsMap, _handlersMap);
        return result;
    }

    /**
     * Same as the simulation variant except for the simpler guide.
     */
    private PathBuildingEnvironment createSimplePathBuildingEnvironment(IMethodInfoProvider methodInfoProvider, IIncrementalAnalysisEnvironment incrementalEnvironment) {
        final PathBuildingEnvironment result;
        result = new PathBuildingEnvironment(incrementalEnvironment, methodInfoProvider, new SimplePathBuildingGuide(incrementalEnvironment.getMethodCallGraph()), null, _terminatorsMap,
            _alwaysAnalyzeFunctionsMatcher, _globalsMap, _finalsMap, _handlersMap);
        return result;
    }
    
}
