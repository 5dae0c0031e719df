/*
 * Serves caller lookups for the method call graph from an in-memory map from a method identifier
 * to the compact calls that target it. The map starts as null and is supplied later through
 * setCallsMap, which must happen before either query, since both dereference it. Each query
 * returns a new list, so callers can change the result without touching the map.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("nls")
public class CompactInMemoryMethodCallGraph extends CompactMethodCallGraph {

   /**
    * Null until setCallsMap; queries before that throw NullPointerException.
    */
   private MultiMap<String, ICompactMethodCall> _callsMap;

   public CompactInMemoryMethodCallGraph(IObjectComparator<Object> languageElementComparator, IAggregatedGraphsRepository graphsRepository,
      MultiMap<String, String> shallowSubtypesMap, Map<String, String> methodIdToIdentifierMap) {
      super(languageElementComparator, graphsRepository, shallowSubtypesMap, methodIdToIdentifierMap);
      _callsMap = null;
   }

   public void setCallsMap(MultiMap<String, ICompactMethodCall> callsMap) {
      _callsMap = callsMap;
   }

   @Override
   public List<ICompactMethodCall> getMethodCallsToMethodFromIdentifier(String sMethodIdentifier) {
      Set<ICompactMethodCall> result = _callsMap.get(sMethodIdentifier);
      if(result == null) {
         // A method with no recorded calls gives an empty list, not null.
         return new ArrayList<>();
      }
      return new ArrayList<>(result);
   }

   @Override
   public List<String> getCalledMethodsIdentifiers() {
      List<String> methodsIds = new ArrayList<>();
      methodsIds.addAll(_callsMap.keySet());
      return methodsIds;
   }

}
