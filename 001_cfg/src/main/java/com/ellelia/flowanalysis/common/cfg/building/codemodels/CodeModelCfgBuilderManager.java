/*
 * Turns the calls found in already built method graphs into extra graphs for the called methods,
 * using a list of pluggable builders. The list overload walks each input result, the single-graph
 * overload scans that graph's elements for method calls, and checkAndBuild asks the builders about
 * each call target. A set shared by every call on this manager means each target method is tried
 * at most once.
 */
package com.ellelia.flowanalysis.common.cfg.building.codemodels;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.cfg.result.SuccessGraphCreationResult;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CodeModelCfgBuilderManager {

    /**
     * Every method ever passed to checkAndBuild, whether a graph came out or not; it is never
     * cleared, so a method whose build failed is not retried by this manager.
     */
    private Set<IModelMethod> _methodsToBuild = new HashSet<>();

    private final List<ICodeModelCfgBuilder> _builders;

    public CodeModelCfgBuilderManager(List<ICodeModelCfgBuilder> builders) {
        _builders = builders;
    }

    /**
     * Results are joined in input order, and inputs without a graph add nothing.
     */
    public List<IGraphCreationResult> buildCodeModelCfg(List<IGraphCreationResult> graphs) {
        List<IGraphCreationResult> result = new ArrayList<>();

        for (IGraphCreationResult graph : graphs) {
            List<IGraphCreationResult> codeModelGraphs = buildCodeModelCfg(graph);
            result.addAll(codeModelGraphs);
        }

        return result;
    }

    /**
     * @return All graphs created from built code model
     */
    public List<IGraphCreationResult> buildCodeModelCfg(IGraphCreationResult graph) {
        IMethodCfg cfg = graph.getGraph();
        if (cfg == null) {
            return Collections.emptyList();
        }
        List<IGraphCreationResult> codeModelGraphs = new ArrayList<>();

        // Two calls to the same target in one graph give a single result, because checkAndBuild
        // returns null for the second.
        for (IControlFlowElement element : cfg) {
            if (element instanceof IMethodCall) {
                IMethodCall call = (IMethodCall) element;
                IMethodCfg codeModelCfg = checkAndBuild(call.getTargetMethod());
                if (codeModelCfg != null) {
                    codeModelGraphs.add(new SuccessGraphCreationResult(codeModelCfg));
                }
            }
        }
        return codeModelGraphs;
    }

    public IMethodCfg checkAndBuild(IModelMethod method) {
        // Set.add returns false for a method already seen, so a repeat returns null at once
        // without asking any builder.
        if (!_methodsToBuild.add(method)) {
            return null;
        }
        // Builders are tried in list order. The first accepting builder that returns a graph wins,
        // while an accepting builder that returns null only logs a warning and the next one is
        // tried; null comes back if none succeeds.
        for (ICodeModelCfgBuilder builder : _builders) {
            if (builder.accepts(method)) {
                IMethodCfg cfg = builder.buildCfg(method);
                if (cfg != null) {
                    Logger.INSTANCE
                            .info("Generated code model cfg for " + method + " using " + builder.getClass().getSimpleName()); //$NON-NLS-1$ //$NON-NLS-2$
                    return cfg;
                }
                Logger.INSTANCE
                        .warn("Cannot generate code model cfg for " + method + " using " + builder.getClass().getSimpleName()); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return null;
    }
}
