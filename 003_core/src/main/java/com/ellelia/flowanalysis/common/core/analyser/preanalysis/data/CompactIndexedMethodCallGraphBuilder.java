/*
 * Collects method calls for an indexed call graph, storing compact element identifiers instead of
 * call objects. Direct calls are filed at once under the called method's identifier. Virtual calls
 * are remembered as a pair: the call's identifier and the two strings needed to resolve its
 * target. postInitialize builds the graph, resolves each remembered pair to its possible targets,
 * and files the identifier under each target. It then hands the map to the graph, which turns
 * identifiers back into calls through the repository on each query. getMethodCallGraph returns
 * null until postInitialize has run.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.LinkedValuesMultiMap;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link CompactMethodCallGraphBuilder}. It uses indexed structures to access methods calls. The
 * {@link CompactIndexedMethodCallGraph} object is created.
 * 
 */
public class CompactIndexedMethodCallGraphBuilder extends CompactMethodCallGraphBuilder {

  /**
   * Null until postInitialize runs.
   */
  private CompactIndexedMethodCallGraph _compactMethodCallGraph = null;
  private final LinkedValuesMultiMap<String, CompactCfeIdentifier> _callsMap =
      new LinkedValuesMultiMap<>();
  /**
   * Each entry keeps only the call's compact identifier and its target method and object type ids,
   * not the call element itself.
   */
  private final List<Pair<CompactCfeIdentifier, CompactCallTarget>> _virtualCalls =
      new ArrayList<>();

  /**
   * Constructor.
   * 
   * @param graphsRepository Aggregated graphs repository.
   * @param languageElementComparator Language element comparator.
   */
  public CompactIndexedMethodCallGraphBuilder(IAggregatedGraphsRepository graphsRepository,
      IObjectComparator<Object> languageElementComparator) {
    super(graphsRepository, languageElementComparator);
  }

  @Override
  public void postInitialize(IMethodCallGraph callGraph, IProgressMonitor progress) {
    // Built first because resolving the virtual calls below uses its getPossibleCallTargets.
    _compactMethodCallGraph = new CompactIndexedMethodCallGraph(_languageElementComparator, _graphsRepository,
        _shallowSubtypesMap, _methodIdentifierToIdMap);
    for (Pair<CompactCfeIdentifier, CompactCallTarget> pair : _virtualCalls) {
      String[] asOverridingMethods =
          _compactMethodCallGraph.getPossibleCallTargets(pair.getSecond()._sTargetMethodUniqueId,
              pair.getSecond()._sTargetObjectTypeId);
      for (String sOverridingMethod : asOverridingMethods) {
        ICompactMethod method = CompactLanguageElementsCache.INSTANCE.getMethod(sOverridingMethod);
        // Targets missing from the cache are skipped, so the call is not filed under them.
        if (method != null) {
          _callsMap.add(method.getIdentifier(), pair.getFirst());
          // An existing mapping for an identifier is kept; only unmapped targets are added.
          if (!_methodIdentifierToIdMap.containsKey(method.getIdentifier())) {
            _methodIdentifierToIdMap.put(method.getIdentifier(), method.getId());
          }
        }
      }
    }
    // The graph stores this reference as is, so it must only be passed once every virtual call has
    // been filed.
    _compactMethodCallGraph.setCallsMap(_callsMap);
  }

  @Override
  protected void rememberVirtualCall(ICompactMethodCall compactMethodCall) {
    // The target strings are read now, because postInitialize only has the identifier and these
    // two strings to work with.
    CompactCfeIdentifier identifier = CompactCfeIdentifier.get(compactMethodCall);
    CompactCallTarget callTarget =
        new CompactCallTarget(compactMethodCall.getTargetSourceMethodUniqueId(),
            compactMethodCall.getTargetObjectTypeId());
    _virtualCalls.add(new Pair<>(identifier, callTarget));
  }

  @Override
  protected void addMethodCall(String sMethodIdentifier, ICompactMethodCall compactMethodCall) {
    _callsMap.add(sMethodIdentifier, CompactCfeIdentifier.get(compactMethodCall));
  }

  private static class CompactCallTarget {

    final String _sTargetMethodUniqueId;
    final String _sTargetObjectTypeId;

    public CompactCallTarget(String sTargetMethodUniqueId, String sTargetObjectTypeId) {
      _sTargetMethodUniqueId = sTargetMethodUniqueId;
      _sTargetObjectTypeId = sTargetObjectTypeId;
    }
  }

  @Override
  public IMethodCallGraph getMethodCallGraph() {
    return _compactMethodCallGraph;
  }
}
