/*
 * Hands out JcsRepository instances by cache name from a read group and a write group, creating
 * each one on first request and returning the cached instance afterwards. When the two groups are
 * equal, both maps are the same object, so reading and writing under one name share a repository.
 * Both getters are synchronized, so concurrent first requests for a name create only one
 * repository.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepository;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class JcsRepositoryFactory {

  private final JcsRepositoryGroup _readGroup;
  private final JcsRepositoryGroup _writeGroup;

  private final Map<String, JcsRepository> _readCache;
  private final Map<String, JcsRepository> _writeCache;

  public JcsRepositoryFactory(JcsRepositoryGroup readGroup, JcsRepositoryGroup writeGroup) {
    _readGroup = readGroup;
    _writeGroup = writeGroup;
    _readCache = new HashMap<String, JcsRepository>();
    // Sharing the map means a read request and a write request for the same name return one
    // instance.
    _writeCache = _readGroup.equals(_writeGroup) ? _readCache : new HashMap<String, JcsRepository>();
  }

  /**
   * Returns the read repository. The read repository will be always the same.
   */
  public synchronized JcsRepository getReadRepository(String cacheName, int inMemorySize, ElementSerializer serializer)
		  throws IOException {
    // Only the first request for a name creates the repository; later calls get the existing one
    // even if their inMemorySize or serializer differ.
    JcsRepository result = _readCache.get(cacheName);
    if (result == null) {
      result = _readGroup.createRepository(cacheName, inMemorySize, serializer);
      _readCache.put(cacheName, result);
    }
    return result;
  }

  /**
   * Returns the repository where analysis data is written.
   */
  public synchronized JcsRepository getWriteRepository(String cacheName, int inMemorySize, ElementSerializer serializer)
		  throws IOException {
    // Same rule as the read side: inMemorySize and serializer matter only on the first request for
    // each name.
    JcsRepository result = _writeCache.get(cacheName);
    if (result == null) {
      result = _writeGroup.createRepository(cacheName, inMemorySize, serializer);
      _writeCache.put(cacheName, result);
    }
    return result;
  }

  JcsRepositoryGroup getReadGroup() {
    return _readGroup;
  }

  JcsRepositoryGroup getWriteGroup() {
    return _writeGroup;
  }
}
