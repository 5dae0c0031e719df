// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.IRepository;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the objects of an underlying repository in memory through soft references. Every object is
 * stored in the underlying repository as well, so one that the garbage collector dropped is read
 * from there again on the next retrieve.
 */
public class SoftReferenceRepository implements IRepository {

  private final IRepository _repository;
  private final Map<Object, KeyedReference> _cache = new ConcurrentHashMap<>();
  private final ReferenceQueue<Object> _queue = new ReferenceQueue<>();

  public SoftReferenceRepository(IRepository repository) {
    _repository = repository;
  }

  public Object retrieve(Object key) {
    removeCollected();
    KeyedReference reference = _cache.get(key);
    Object object = (reference != null) ? reference.get() : null;
    if (object == null) {
      object = _repository.retrieve(key);
      if (object != null) {
        _cache.put(key, new KeyedReference(key, object, _queue));
      }
    }
    return object;
  }

  public void store(Object key, Object object) {
    removeCollected();
    _repository.store(key, object);
    if (object == null) {
      _cache.remove(key);
    } else {
      _cache.put(key, new KeyedReference(key, object, _queue));
    }
  }

  public void clear() {
    _cache.clear();
    _repository.clear();
  }

  public void close() {
    _cache.clear();
    _repository.close();
  }

  /**
   * Forgets the keys whose objects the garbage collector has dropped.
   */
  private void removeCollected() {
    KeyedReference reference;
    while ((reference = (KeyedReference)_queue.poll()) != null) {
      _cache.remove(reference._key, reference);
    }
  }

  private static final class KeyedReference extends SoftReference<Object> {

    private final Object _key;

    KeyedReference(Object key, Object object, ReferenceQueue<Object> queue) {
      super(object, queue);
      _key = key;
    }
  }
}
