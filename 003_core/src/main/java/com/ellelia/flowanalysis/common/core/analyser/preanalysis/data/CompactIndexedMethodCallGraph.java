package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link CompactMethodCallGraph}. It uses indexed structures to access methods calls graph. This
 * implementation was created in {@link CompactIndexedMethodCallGraphBuilder}.
 * 
 */
public class CompactIndexedMethodCallGraph extends CompactMethodCallGraph {

  private MultiMap<String, CompactCfeIdentifier> _callsMap = null;

  /**
   * Constructor.
   * 
   * @param languageElementComparator Language element comparator.
   * @param graphsRepository Aggregated graphs repository.
   * @param shallowSubtypesMap Shallow sub-types map.
   * @param methodIdToIdentifierMap Method id to identifier map
   */
  public CompactIndexedMethodCallGraph(IObjectComparator<Object> languageElementComparator,
      IAggregatedGraphsRepository graphsRepository, MultiMap<String, String> shallowSubtypesMap,
      Map<String, String> methodIdToIdentifierMap) {

    super(languageElementComparator, graphsRepository, shallowSubtypesMap, methodIdToIdentifierMap);
  }

  /**
   * Sets call map.
   * 
   * @param callsMap Calls map.
   */
  public void setCallsMap(MultiMap<String, CompactCfeIdentifier> callsMap) {
    _callsMap = callsMap;
  }

  @Override
  public List<ICompactMethodCall> getMethodCallsToMethodFromIdentifier(String sMethodIdentifier) {
    // Until setCallsMap is called, _callsMap is null and this throws.
    Set<CompactCfeIdentifier> result = _callsMap.get(sMethodIdentifier);
    if (result == null) {
      // An unknown method yields a new, modifiable empty list.
      return new ArrayList<>();
    }
    // The list is lazy: each get resolves the compact element through the repository again, and
    // nothing is cached.
    return new CompactMethodCallsList(result);
  }

  @Override
  public List<String> getCalledMethodsIdentifiers() {
    List<String> methodsIds = new ArrayList<>();
    // The list is a copy, so changes to it do not touch the calls map.
    methodsIds.addAll(_callsMap.keySet());
    return methodsIds;
  }

  /**
   * A read-only view that turns stored identifiers into method calls on demand, so compact
   * elements do not stay in memory.
   */
  private class CompactMethodCallsList extends AbstractList<ICompactMethodCall> {

    private final CompactCfeIdentifier[] _identifiers;

    CompactMethodCallsList(Set<CompactCfeIdentifier> identifiers) {
      // The set is copied to an array once so get can index it; later changes to the set are not
      // seen.
      _identifiers = identifiers.toArray(new CompactCfeIdentifier[identifiers.size()]);
    }

    @Override
    public ICompactMethodCall get(int index) {
      return (ICompactMethodCall) _identifiers[index].getCompactCfe(_graphsRepository);
    }

    @Override
    public int size() {
      return _identifiers.length;
    }
  }
}
