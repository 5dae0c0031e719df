/*
 * Collects methods that ended up with more than one graph and logs them when dumped. add keeps
 * only MultipleGraphsInfo values, in a static map shared by every instance. dump orders the
 * methods by graph count, highest first, logs up to 51 of them and, when the dumping flag is set,
 * also logs each of their graphs. clear empties the shared map; MethodInfoRepository calls dump
 * and then clear.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.flowanalysis.common.util.dev.UTLoggerWrapper;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.math.UInteger;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

class MultipleGraphsDumper implements IMultipleGraphsDumper {
  
  /**
   * Static, so every instance adds to, dumps and clears the same map.
   */
  private static Map<String, MultipleGraphsInfo> _map = new ConcurrentHashMap<String, MultipleGraphsInfo>();
  
  public void add(String sMethodId, IMethodInfo info) {
    if (info instanceof MultipleGraphsInfo) {
      _map.put(sMethodId, (MultipleGraphsInfo) info);
    }
  }
  
  public void dump() {
    if (_map.isEmpty()) {
      UTLoggerWrapper.debug(Logger.INSTANCE, "MultipleGraphsDumper map is empty");
    }
    //Sort entries according graph count
    MultiMap<Integer, String> sortedMap =
        new MultiMap<Integer, String>(new TreeMap<Integer, Set<String>>(new IntBackwardComparator()));
    Set<Map.Entry<String, MultipleGraphsInfo>> entrySet = _map.entrySet();
    for (Iterator<Map.Entry<String, MultipleGraphsInfo>> iterator = entrySet.iterator(); iterator.hasNext();) {
      Map.Entry<String, MultipleGraphsInfo> entry = iterator.next();
      // The key is the graph count, so methods with equal counts share one set; counts 3, 5 and 3
      // give key 5 first, then key 3 holding two methods.
      sortedMap.add(UInteger.get(entry.getValue().getCfgIdentifiers().length), entry.getKey());
    }
    //Print only the first methods
    int i = 0;
    Set<Map.Entry<Integer, Set<String>>> sortedEntrySet = sortedMap.entrySet();
    for (Iterator<Map.Entry<Integer, Set<String>>> iterator = sortedEntrySet.iterator(); iterator.hasNext();) {
      Map.Entry<Integer, Set<String>> entry = iterator.next();
      Set<String> methodIds = entry.getValue();
      int graphsCount = entry.getKey();
      for (String sMethodId : methodIds) {
        Logger.INSTANCE.debug("Found " + graphsCount + " graphs for method " + '[' + sMethodId + ']');
        if (_GRAPHS_DUMPING_ENABLED) {
          dumpGraphs(sMethodId);
        }
        // i counts methods across all count groups; the return fires once the 51st method has been
        // logged, ending the dump.
        if (++i > 50) {
          return;
        }
      }
    }
  }
  
  private void dumpGraphs(String sMethodIdentifier) {
    MultipleGraphsInfo graphsInfo = _map.get(sMethodIdentifier);
    IMethodCfg graphs[] = graphsInfo.getCfgs();
    for (int i = 0; i < graphs.length; i++) {
      Logger.INSTANCE.debug("Dumping graph: " + graphs[i].getIdentifier());
      Logger.INSTANCE.debug(graphs[i]);
    }
  }
  
  public void clear() {
    _map.clear();
  }
  
  private static final class IntBackwardComparator implements Comparator<Integer> {
    
    /**
     * Comparator for backward sorting.
     * 
     * @return a positive value if i1 is less than i2
     */
    public int compare(Integer i1, Integer i2) {
      // The arguments are reversed: compare(3, 5) returns a positive value, so 5 sorts before 3.
      return i2.compareTo(i1);
    }
  }
  
  /**
   * Read once when the class initialises, through USystem.isPropOrEnv with the name shown.
   */
  private static final boolean _GRAPHS_DUMPING_ENABLED =
      USystem.isPropOrEnv("BD_MULTIPLE_GRAPHS_DUMPING_ENABLED");
  
}
