/*
 * Listens to path growth during path building and records two method sets: the methods whose
 * control flow graphs contain an element added to a path, and the target methods of method-call
 * elements. Both sets keep insertion order, so results list methods in the order they were first
 * seen. After building, callers query getBodyMethods and getBodilessMethods with a method-info
 * provider. They can combine trackers with merge and reset one with clear.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthListener;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelMethod;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tracks if methods were visited during path building process.
 */
class CoveredMethodsTracker extends PathGrowthListener {

  /**
   * Methods that own the graph of any element added to a path, whether or not that element is a
   * call.
   */
  private final Set<IModelMethod> _coveredMethods = new LinkedHashSet<IModelMethod>();
  /**
   * Targets of method calls seen on paths. Null targets are skipped, and a method here may never
   * have been entered itself.
   */
  private final Set<IModelMethod> _calledMethods = new LinkedHashSet<IModelMethod>();

  CoveredMethodsTracker() {}

  /*
   * (non-Javadoc)
   * 
   * @see com.ellelia.flowanalysis.common.core.analyser.PathGrowthListener#pathGrown(com.ellelia.flowanalysis.common.core.analyser.
   * PathGrowthEvent)
   */
  @Override
  public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
    IPathElement pathElement = event.getLastAdded().getPathElement();
    IControlFlowElement element = pathElement.getCfgElement();
    if (pathElement instanceof MethodCallPathElement) {
      MethodCallPathElement methodCall = (MethodCallPathElement)pathElement;
      IModelMethod targetMethod = methodCall.getTargetMethod();
      if (targetMethod != null) {
        _calledMethods.add(targetMethod);
      }
    }
    IMethodCfg containingGraph = element.getCfg();
    _coveredMethods.add(containingGraph.getMethod());
    // This listener never cuts a path short; it only observes each step.
    return PathBuildingInstruction.CONTINUE_PATH;
  }

  /**
   * Clears tracker data
   */
  void clear() {
    _coveredMethods.clear();
    _calledMethods.clear();
  }

  /**
   * Gets all methods that have a body (graph) either because they were visited directly or because they were called
   * and have at least one graph.
   * 
   * @param methodInfoProvider
   * @return result
   */
  IModelMethod[] getBodyMethods(IMethodInfoProvider methodInfoProvider) {
    // Starts from the covered methods, then adds each called method that is not covered and has at
    // least one CFG identifier. Example: covered {A}, called {A, B, C}, where B has two
    // identifiers and C has none, gives [A, B].
    final Set<IModelMethod> result = new LinkedHashSet<IModelMethod>(_coveredMethods);
    for (IModelMethod method : _calledMethods) {
      if (!_coveredMethods.contains(method)) {
        if (methodInfoProvider.getMethodInfo(method).getCfgIdentifiers().length > 0) {
          result.add(method);
        }
      }
    }

    return UModelMethod.toArray(result);
  }

  /**
   * Gets methods that were called but have no body (graph) in this application
   * @param methodInfoProvider
   * @return result
   */
  IModelMethod[] getBodilessMethods(IMethodInfoProvider methodInfoProvider) {
    // The called-set size is only a capacity hint; the result can be smaller.
    final Set<IModelMethod> result = new LinkedHashSet<IModelMethod>(_calledMethods.size());
    for (final Iterator<IModelMethod> iterator = _calledMethods.iterator(); iterator.hasNext();) {
      final IModelMethod method = iterator.next();
      // Keeps each called method for which hasSingleCfg is false, whether or not it was also
      // covered. Covered methods that were never called are not considered.
      if (!UModifiedMethods.hasSingleCfg(method, methodInfoProvider)) {
        result.add(method);
      }
    }
    return UModelMethod.toArray(result);
  }

  /**
   * Unions the other tracker's sets into this one. This tracker's existing entries keep their
   * order, and duplicates are dropped.
   */
  public void merge(CoveredMethodsTracker other) {
    _coveredMethods.addAll(other._coveredMethods);
    _calledMethods.addAll(other._calledMethods);
  }
}
