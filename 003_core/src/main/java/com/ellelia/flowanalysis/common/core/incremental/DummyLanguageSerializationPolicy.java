/*
 * Swaps model elements and general types for small serializable mementos that hold a list index
 * during serialization, and swaps them back for the registered object on deserialization. The
 * index table lives only in memory and serves both directions. A memento therefore resolves only
 * through the same policy instance, and only until clear or close empties the table. A read-write
 * lock lets many resolves run at once, while registration takes exclusive access.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DummyLanguageSerializationPolicy implements ISerializationPolicy {

  /**
   * Maps each registered object to its position in _objects. The two collections grow and clear
   * together under the write lock.
   */
  private final Map<Object, Integer> _objectToIdentifiersMap = new IdentityHashMap();
  private final ArrayList<Object> _objects = new ArrayList<Object>();
  private final ReadWriteLock _lock = new ReentrantReadWriteLock();
  private final Lock _readlock = _lock.readLock();
  private final Lock _writelock = _lock.writeLock();

  @Override
  public Object replaceObject(Object obj) throws IOException {
    if (obj instanceof IModelElement || obj instanceof IModelGeneralType) {
      return new LanguageElementMemento(getIndex(obj));
    }
    return obj;
  }

  @Override
  public Object resolveObject(Object obj) throws IOException {
    if (obj instanceof LanguageElementMemento) {
      LanguageElementMemento languageElementMemento = (LanguageElementMemento)obj;
      _readlock.lock();
      try {
        // After clear, an older memento's index may point past the end, and ArrayList.get then
        // throws IndexOutOfBoundsException.
        return _objects.get(languageElementMemento.getIndex());
      } finally {
        _readlock.unlock();
      }
    }
    return obj;
  }

  public void close() {
    clear();
  }

  public void clear() {
    _writelock.lock();
    try {
      _objectToIdentifiersMap.clear();
      _objects.clear();
    } finally {
      _writelock.unlock();
    }
  }

  private int getIndex(Object obj) {
    _readlock.lock();
    try {
      Integer index = _objectToIdentifiersMap.get(obj);
      if (index != null) {
        return index;
      }
    } finally {
      _readlock.unlock();
    }
    // The read lock is released first because a ReentrantReadWriteLock read lock cannot be
    // upgraded. The lookup is repeated here because another thread may have registered the same
    // object in between.
    _writelock.lock();
    try {
      Integer index = _objectToIdentifiersMap.get(obj);
      if (index == null) {
        // A new index is the current list size: the first object gets 0, the next gets 1, and a
        // repeated object returns its old index.
        index = _objects.size();
        _objectToIdentifiersMap.put(obj, index);
        _objects.add(obj);
      }
      return index;
    } finally {
      _writelock.unlock();
    }
  }

  private final static class LanguageElementMemento implements Serializable {

    private final int _index;
    private static final long serialVersionUID = 1L;

    LanguageElementMemento(int index) {
      _index = index;
    }

    int getIndex() {
      return _index;
    }
  }
}
