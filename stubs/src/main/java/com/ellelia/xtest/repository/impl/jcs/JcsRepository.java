// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.impl.jcs;

import com.ellelia.xtest.repository.api.IRepository;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import org.apache.commons.jcs3.auxiliary.disk.indexed.IndexedDiskCache;
import org.apache.commons.jcs3.engine.CacheElement;
import org.apache.commons.jcs3.engine.ElementAttributes;
import org.apache.commons.jcs3.engine.behavior.ICacheElement;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Repository kept in an Apache Commons JCS indexed disk cache. Objects are serialized with the
 * repository's element serializer and stored as bytes under their keys; keys are stored as they
 * are and must be serializable. With an in-memory size above zero, that many of the most recently
 * used entries are also kept in memory as bytes. Data reaches the disk for good when the
 * repository is closed (see {@link JcsRepositoryGroup}).
 */
public class JcsRepository implements IRepository {

  private final String _sName;
  private final JcsRepositoryGroup.SharedCache _sharedCache;
  private final IndexedDiskCache<Serializable, byte[]> _cache;
  private final ElementSerializer _serializer;
  private final Map<Serializable, byte[]> _memory;
  private boolean _bClosed = false;

  JcsRepository(String sName, JcsRepositoryGroup.SharedCache sharedCache, ElementSerializer serializer,
      final int inMemorySize) {
    _sName = sName;
    _sharedCache = sharedCache;
    _cache = sharedCache.getCache();
    _serializer = serializer;
    _memory = (inMemorySize > 0) ? Collections.synchronizedMap(new LinkedHashMap<Serializable, byte[]>(16, 0.75f, true) {

      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry(Map.Entry<Serializable, byte[]> eldest) {
        return size() > inMemorySize;
      }
    }) : null;
  }

  public Object retrieve(Object key) {
    Serializable cacheKey = toCacheKey(key);
    byte[] bytes = (_memory != null) ? _memory.get(cacheKey) : null;
    if (bytes == null) {
      ICacheElement<Serializable, byte[]> element = _cache.get(cacheKey);
      if (element == null) {
        return null;
      }
      bytes = element.getVal();
      if (_memory != null) {
        _memory.put(cacheKey, bytes);
      }
    }
    try {
      return _serializer.deserialize(bytes);
    } catch (IOException | ClassNotFoundException e) {
      throw new JcsRepositoryException("Cannot read " + key + " from repository " + _sName, e); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  public void store(Object key, Object object) {
    Serializable cacheKey = toCacheKey(key);
    try {
      if (object == null) {
        if (_memory != null) {
          _memory.remove(cacheKey);
        }
        _cache.remove(cacheKey);
        return;
      }
      byte[] bytes = _serializer.serialize(object);
      if (_memory != null) {
        _memory.put(cacheKey, bytes);
      }
      _cache.update(new CacheElement<Serializable, byte[]>(_sName, cacheKey, bytes, new ElementAttributes()));
    } catch (IOException e) {
      throw new JcsRepositoryException("Cannot store " + key + " in repository " + _sName, e); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  public void clear() {
    if (_memory != null) {
      _memory.clear();
    }
    try {
      _cache.removeAll();
    } catch (IOException e) {
      throw new JcsRepositoryException("Cannot clear repository " + _sName, e); //$NON-NLS-1$
    }
  }

  /**
   * Releases the repository. When no other open repository shares its disk cache, the pending data
   * and the key index are written to disk and the files are released. Closing twice does nothing.
   */
  public void close() {
    synchronized (this) {
      if (_bClosed) {
        return;
      }
      _bClosed = true;
    }
    if (_memory != null) {
      _memory.clear();
    }
    try {
      _sharedCache.release();
    } catch (IOException e) {
      throw new JcsRepositoryException("Cannot close repository " + _sName, e); //$NON-NLS-1$
    }
  }

  private Serializable toCacheKey(Object key) {
    if (key instanceof Serializable) {
      return (Serializable)key;
    }
    throw new JcsRepositoryException("Key " + key + " of repository " + _sName + " is not serializable"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
