// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.IRepository;

import java.util.Map;

/**
 * Repository keeping the objects themselves in the given map. The map decides whether the
 * repository may be used from several threads.
 */
public class InMemoryRepository implements IRepository {

  private final Map<Object, Object> _map;

  @SuppressWarnings("unchecked")
  public InMemoryRepository(Map<?, ?> map) {
    _map = (Map<Object, Object>)map;
  }

  public Object retrieve(Object key) {
    return _map.get(key);
  }

  public void store(Object key, Object object) {
    if (object == null) {
      _map.remove(key);
    } else {
      _map.put(key, object);
    }
  }

  public void clear() {
    _map.clear();
  }

  /**
   * Nothing outlives an in-memory repository, so closing it drops the stored objects.
   */
  public void close() {
    _map.clear();
  }
}
