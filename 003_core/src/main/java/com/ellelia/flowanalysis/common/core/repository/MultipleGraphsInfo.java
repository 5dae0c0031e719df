/*
 * Records a method that has more than one distinct graph, as an ordered array of graph identifiers
 * without duplicates. MethodInfoRepository builds one from an old and a new info and then feeds
 * later infos to addCfg. The graphs themselves are fetched from the incremental manager's
 * aggregated graphs repository only when getCfgs is called.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stores more then one info about method.
 */

public final class MultipleGraphsInfo implements IMethodInfo {
  
  private static final long serialVersionUID = -7364720979635922893L;
  
  private ICfgIdentifier[] _identifiers = ICfgIdentifier.EMPTY;
  
  // /////////////////////////////////////////////////////////////////
  
  public MultipleGraphsInfo(IMethodInfo oldMethodInfo, IMethodInfo methodInfo) {
    addCfg(oldMethodInfo);
    addCfg(methodInfo);
  }
  
  // /////////////////////////////////////////////////////////////////
  
  public void addCfg(IMethodInfo methodInfo) {
    // Builds a new array rather than growing the old one, so an array returned earlier by
    // getCfgIdentifiers keeps its contents. With [A] and incoming [B, A, C], the result is [A, B,
    // C]: the existing order comes first, then the new identifiers not already present by equals.
    int oldLength = _identifiers.length;
    
    ICfgIdentifier[] newIdentifiers = methodInfo.getCfgIdentifiers();
    int newIdentifiersLength = newIdentifiers.length;
    
    ArrayList<ICfgIdentifier> identifiersList = new ArrayList<ICfgIdentifier>(oldLength + newIdentifiersLength);
    identifiersList.addAll(Arrays.asList(_identifiers));
    for (int i = 0; i < newIdentifiersLength; i++) {
      ICfgIdentifier id = newIdentifiers[i];
      if (!identifiersList.contains(id)) {
        identifiersList.add(id);
      }
    }
    
    _identifiers = identifiersList.toArray(new ICfgIdentifier[identifiersList.size()]);
  }
  
  // /////////////////////////////////////////////////////////////////
  
  /**
   * Returns information about method body CFGs.
   */
  public IMethodCfg[] getCfgs() {
    IMethodCfg graphs[] = new IMethodCfg[_identifiers.length];
    
    IAggregatedGraphsRepository repository =
        IncrementalAnalysisManager.getInstance().getGraphsRepository();
    for (int i = 0; i < graphs.length; i++) {
      graphs[i] = repository.retrieve(_identifiers[i]);
    }
    
    return graphs;
  }
  
  public ICfgIdentifier[] getCfgIdentifiers() {
    return _identifiers;
  }
  
  public boolean isRegular() {
    // Only exactly one identifier counts as regular; none, or two or more, does not.
    return (_identifiers.length == 1);
  }
  
  public int getComplexity() {
    if (isRegular()) {
      return getCfgs()[0].getComplexity();
    }
    // Non-regular methods report Integer.MAX_VALUE - 1, the same value IndexedSourceMethodInfo
    // gives when no graph is found.
    return Integer.MAX_VALUE - 1;
  }
  
  // /////////////////////////////////////////////////////////////////
  
}
