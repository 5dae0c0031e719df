/*
 * Holds the configuration for a path-building run: the incremental analysis environment, method
 * info provider, path-building guide, initial call stack, three method matchers (terminators,
 * possible terminators, always-analyzed functions) and the globals, finals and handlers maps. All
 * of these are fixed at construction; only the method analysis and method exiting guides can be
 * swapped later through setters. The exceptions finder and method call graph are not stored but
 * read from the incremental environment on each call. Descriptor lookups delegate to the matching
 * matcher, and equality stays by identity.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IPathBuildingGuide;
import com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisEnvironment;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;

/**
 * Holds path-building environment.
 */
public final class PathBuildingEnvironment {

    private final IIncrementalAnalysisEnvironment _incrementalEnvironment;
    private final IPathBuildingGuide _pathBuildingGuide;
    private final IMethodInfoProvider _methodInfoProvider;
    /**
     * Default that the setter may replace; with no call to setMethodAnalysisGuide the ALL_METHODS
     * constant is used.
     */
    private IMethodAnalysisGuide _methodAnalysisGuide = IMethodAnalysisGuide.ALL_METHODS;
    /**
     * Likewise defaults to the ALL_METHODS exiting guide until setMethodExitingGuide replaces it.
     */
    private IMethodExitingGuide _methodExitingGuide = IMethodExitingGuide.ALL_METHODS;
    /**
     * Can be null: the factory in this document passes null for it in both of its creation paths.
     */
    private final CallStack _initialCallStack;
    private final AbstractMethodMatcher<IModelDescriptor> _terminatorsMatcher;
    private final AbstractMethodMatcher<IModelDescriptor> _possibleTerminatorsMatcher;
    private final AbstractMethodMatcher<IModelDescriptor> _alwaysAnalyzeFunctionsMatcher;
    private final IGlobalsMap _globalsMap;
    private final IFinalsMap _finalsMap;
    private final IHandlersMap _handlersMap;

    public PathBuildingEnvironment(IIncrementalAnalysisEnvironment incrementalEnvironment, IMethodInfoProvider methodInfoProvider, IPathBuildingGuide pathBuildingGuide, CallStack initialCallStack,
        ITerminatorsMap terminatorsMap, AbstractMethodMatcher<IModelDescriptor> alwaysAnalyzeFunctionsMatcher, IGlobalsMap globalsMap, IFinalsMap finalsMap, IHandlersMap handlersMap) {
        // Unpacks the terminators map into its definite and possible terminator matchers and
        // delegates to the matcher-based constructor.
        this(incrementalEnvironment, methodInfoProvider, pathBuildingGuide, initialCallStack, terminatorsMap.getTerminatorsMatcher(), terminatorsMap.getPossibleTerminatorMatcher(), alwaysAnalyzeFunctionsMatcher,
            globalsMap, finalsMap, handlersMap);
    }

    public PathBuildingEnvironment(IIncrementalAnalysisEnvironment incrementalEnvironment, IMethodInfoProvider methodInfoProvider, IPathBuildingGuide pathBuildingGuide, CallStack initialCallStack,
        AbstractMethodMatcher<IModelDescriptor> terminatorsMatcher, AbstractMethodMatcher<IModelDescriptor> possibleTerminatorsMatcher, AbstractMethodMatcher<IModelDescriptor> alwaysAnalyzeFunctionsMatcher,
        IGlobalsMap globalsMap, IFinalsMap finalsMap, IHandlersMap handlersMap) {
        _incrementalEnvironment = incrementalEnvironment;
        _pathBuildingGuide = pathBuildingGuide;
        _methodInfoProvider = methodInfoProvider;
        _initialCallStack = initialCallStack;
        _terminatorsMatcher = terminatorsMatcher;
        _possibleTerminatorsMatcher = possibleTerminatorsMatcher;
        _alwaysAnalyzeFunctionsMatcher = alwaysAnalyzeFunctionsMatcher;
        _globalsMap = globalsMap;
        _finalsMap = finalsMap;
        _handlersMap = handlersMap;
    }

    public final IPathBuildingGuide getPathBuildingGuide() {
        return _pathBuildingGuide;
    }

    public final IExceptionsFinder getExceptionsFinder() {
        // Read through on every call, so it reflects whatever the incremental environment returns
        // at that moment.
        return _incrementalEnvironment.getExceptionsFinder();
    }

    public final IMethodInfoProvider getMethodInfoProvider() {
        return _methodInfoProvider;
    }

    public final IMethodAnalysisGuide getMethodAnalysisGuide() {
        return _methodAnalysisGuide;
    }

    /**
     * Stored as given with no null check; the new guide is seen by every later
     * getMethodAnalysisGuide call.
     */
    public final void setMethodAnalysisGuide(IMethodAnalysisGuide methodAnalysisGuide) {
        _methodAnalysisGuide = methodAnalysisGuide;
    }

    public final IMethodExitingGuide getMethodExitingGuide() {
        return _methodExitingGuide;
    }

    public final void setMethodExitingGuide(IMethodExitingGuide methodExitingGuide) {
        _methodExitingGuide = methodExitingGuide;
    }

    /**
     * Returns terminator descriptor related to provided method.
     * 
     * @param method
     *            method for which corresponding terminator descriptor will be
     *            returned
     * @return terminator descriptor related to provided method
     */
    public IModelDescriptor getTerminatorDescriptor(IModelMethod method) {
        // The result is whatever the terminators matcher associates with the method; what comes
        // back for an unmatched method depends on that matcher.
        return _terminatorsMatcher.getAssociatedObject(method);
    }

    /**
     * @param method
     *            method for which corresponding model descriptor will be
     *            returned
     * @return model descriptor related to provided method
     */
    public IModelDescriptor getAlwaysAnalyzeFunctionDescriptor(IModelMethod method) {
        return _alwaysAnalyzeFunctionsMatcher.getAssociatedObject(method);
    }

    /**
     * Returns possible terminator descriptor related to provided method.
     * 
     * @param method
     *            method for which corresponding possible terminator descriptor
     *            will be returned
     * @return possible terminator descriptor related to provided method
     */
    public IModelDescriptor getPossibleTerminatorDescriptor(IModelMethod method) {
        // Uses the separate possible-terminators matcher, so a method can have a descriptor here
        // and none from getTerminatorDescriptor.
        return _possibleTerminatorsMatcher.getAssociatedObject(method);
    }

    public final CallStack getInitialCallStack() {
        return _initialCallStack;
    }

    public final IMethodCallGraph getMethodCallGraph() {
        return _incrementalEnvironment.getMethodCallGraph();
    }

    public final IIncrementalAnalysisEnvironment getIncrementalAnalysisEnvironment() {
        return _incrementalEnvironment;
    }

    public final IGlobalsMap getGlobalsMap() {
        return _globalsMap;
    }

    public final IFinalsMap getFinalsMap() {
        return _finalsMap;
    }

    public final IHandlersMap getHandlersMap() {
        return _handlersMap;
    }

    @Override
    public boolean equals(Object obj) {
        // Delegates to Object, so two environments are equal only when they are the same instance;
        // hashCode below matches that.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
