/*
 * Collects method calls keyed by the identifier of a method they may reach, then builds an
 * in-memory call graph that holds the calls map. Direct calls go straight into the map through
 * addMethodCall. Virtual calls are only remembered by rememberVirtualCall. postInitialize then
 * builds the graph, uses it to resolve each virtual call to its possible targets, and files the
 * call under each target's identifier. Calls must all be added before postInitialize runs, and
 * getMethodCallGraph returns null until it has run.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.LinkedValuesMultiMap;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link CompactMethodCallGraphBuilder}. It holds in memory all calls to methods.
 * 
 */
public class CompactInMemoryMethodCallGraphBuilder extends CompactMethodCallGraphBuilder {

  /**
   * Stays null until postInitialize runs, so getMethodCallGraph returns null before that.
   */
  private CompactInMemoryMethodCallGraph _compactMethodCallGraph = null;
  /**
   * A virtual call can appear under several keys here, once for each target it resolves to.
   */
  private final LinkedValuesMultiMap<String, ICompactMethodCall> _callsMap = new LinkedValuesMultiMap<>();
  /**
   * Held back unresolved, because resolving a virtual call needs the graph that only exists once
   * postInitialize runs.
   */
  private final List<ICompactMethodCall> _virtualCalls = new ArrayList<>();

  /**
   * Constructor.
   * 
   * @param graphsRepository Aggregated graphs repository.
   * @param languageElementComparator Language element comparator.
   */
  public CompactInMemoryMethodCallGraphBuilder(IAggregatedGraphsRepository graphsRepository,
      IObjectComparator<Object> languageElementComparator) {
    super(graphsRepository, languageElementComparator);
  }

  @Override
  public void postInitialize(IMethodCallGraph callGraph, IProgressMonitor progress) {
    _compactMethodCallGraph = new CompactInMemoryMethodCallGraph(_languageElementComparator, _graphsRepository,
        _shallowSubtypesMap,
        _methodIdentifierToIdMap);
    // Resolution uses the graph constructed just above, so the construction must come first.
    for (ICompactMethodCall compactMethodCall : _virtualCalls) {
      String[] asOverridingMethods = _compactMethodCallGraph.getPossibleCallTargets(compactMethodCall);
      for (String sOverridingMethod : asOverridingMethods) {
        ICompactMethod method = CompactLanguageElementsCache.INSTANCE.getMethod(sOverridingMethod);
        // A target that the cache cannot find is skipped, so the call is not recorded under it.
        if (method != null) {
          _callsMap.add(method.getIdentifier(), compactMethodCall);
          // An existing identifier-to-id mapping is kept; only targets not yet mapped are added.
          if (!_methodIdentifierToIdMap.containsKey(method.getIdentifier())) {
            _methodIdentifierToIdMap.put(method.getIdentifier(), method.getId());
          }
        }
      }
    }
    // The map is handed over only after every virtual call is resolved, so the graph sees both
    // direct and resolved calls.
    _compactMethodCallGraph.setCallsMap(_callsMap);
  }

  @Override
  protected void rememberVirtualCall(ICompactMethodCall compactMethodCall) {
    _virtualCalls.add(compactMethodCall);
  }

  @Override
  protected void addMethodCall(String sMethodIdentifier, ICompactMethodCall compactMethodCall) {
    _callsMap.add(sMethodIdentifier, compactMethodCall);
  }

  @Override
  public IMethodCallGraph getMethodCallGraph() {
    return _compactMethodCallGraph;
  }
}
