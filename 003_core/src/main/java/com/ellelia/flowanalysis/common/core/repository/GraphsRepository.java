/*
 * Keeps method control flow graphs in an underlying repository keyed by graph identifier. A
 * concurrent map remembers which identifiers this session has already read or written. Reads and
 * writes lock on the underlying repository, so a check and the store that follows it cannot
 * interleave with another thread. clear and close first have the scoped provider's method info
 * repository dump its multiple-graph records, then empty or close the store and forget the session
 * identifiers.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.repository.api.IRepository;

import java.util.concurrent.ConcurrentHashMap;

public class GraphsRepository {
  
  private final IRepository _repository;
  
  /**
   * Used as a set: the key and the value are always the same identifier.
   */
  private final ConcurrentHashMap<ICfgIdentifier, ICfgIdentifier> _sessionGraphIdentifiers;
  
  public static final String GRAPHS_CACHE_NAME = "graphs";
  
  public GraphsRepository(IRepository repository) {
    _sessionGraphIdentifiers = new ConcurrentHashMap<ICfgIdentifier, ICfgIdentifier>();
    _repository = repository;
  }
  
  public IMethodCfg retrieve(ICfgIdentifier identifier) {
    IMethodCfg result;
    synchronized (_repository) {
      result = (IMethodCfg) _repository.retrieve(identifier);
    }
    if (result == null) {
      throw new IllegalStateException("Unable to find graph by identifier " + identifier);
    }
    
    // A successful read also marks the identifier as seen, so a later store of it takes the
    // version-comparing path.
    _sessionGraphIdentifiers.put(identifier, identifier);
    return result;
  }
  
  public ICfgIdentifier store(IMethodCfg graph) {
    ICfgIdentifier identifier = graph.getIdentifier();
    synchronized (_repository) {
      // The first write of an identifier this session stores it unconditionally. A repeated write
      // replaces the stored graph only when none is found or its language version is lower: stored
      // 2 with new 3 replaces it, while stored 3 with new 3 keeps the old one.
      if (_sessionGraphIdentifiers.putIfAbsent(identifier, identifier) == null) {
        _repository.store(identifier, graph);
      } else {
        IMethodCfg oldCfg = (IMethodCfg) _repository.retrieve(identifier);
        if (oldCfg == null || oldCfg.getLanguageVersion() < graph.getLanguageVersion()) {
          _repository.store(identifier, graph);
        }
      }
    }
    return identifier;
  }
  
  public void clear() {
    ScopedMethodInfoProvider provider = Configuration.getScopedMethodInfoProvider();
    if (provider != null) {
      MethodInfoRepository repository = provider.getRepository();
      if (repository != null) {
        repository.dumpMultipleGraphs();
      }
    }
    _repository.clear();
    _sessionGraphIdentifiers.clear();
  }
  
  public void close() {
    ScopedMethodInfoProvider provider = Configuration.getScopedMethodInfoProvider();
    if (provider != null) {
      MethodInfoRepository repository = provider.getRepository();
      if (repository != null) {
        repository.dumpMultipleGraphs();
      }
    }
    _repository.close();
    _sessionGraphIdentifiers.clear();
  }
  
}
