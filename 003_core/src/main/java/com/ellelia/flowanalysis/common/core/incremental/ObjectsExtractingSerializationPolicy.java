/*
 * Serialization policy that writes each object as a small index memento and, when reading, swaps
 * mementos back for entries of a supplied array. Indices come from the unique-objects map's size
 * at an object's first appearance, so objects written in the order A, B, A get indices 0, 1, 0.
 * getExtractedObjects inverts the map into an array ordered by those indices, and reading later
 * needs that same ordering in the array it is given. Repeated objects are recognised by the map's
 * key equality.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public class ObjectsExtractingSerializationPolicy implements ISerializationPolicy {

  protected ObjectsExtractingSerializationPolicy(Map uniqueObjectsMap, Object[] objectsArray) {
    _uniqueObjectsMap = uniqueObjectsMap;
    _objectsArray = objectsArray;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.repository.api.ISerializationPolicy#close()
   */
  public void close() {}

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.repository.api.ISerializationPolicy#replaceObject(java.lang.Object)
   */
  public Object replaceObject(Object obj) throws IOException {
    // An object already in the map reuses its memento, so each distinct object is recorded once.
    ExtractedObjectMemento memento = _uniqueObjectsMap.get(obj);
    if (memento == null) {
      // The new index is the count of objects recorded so far, which starts at 0 when the map is
      // given empty.
      memento = new ExtractedObjectMemento(_uniqueObjectsMap.size());
      _uniqueObjectsMap.put(obj, memento);
    }
    return memento;
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.repository.api.ISerializationPolicy#resolveObject(java.lang.Object)
   */
  public Object resolveObject(Object obj) throws IOException {
    if (obj instanceof ExtractedObjectMemento) {
      // The memento's index selects the matching entry of the array supplied at construction;
      // anything else is returned as read.
      return _objectsArray[((ExtractedObjectMemento)obj).getIndex()];
    }
    else {
      return obj;
    }
  }
  
  public Object[] getExtractedObjects() {
    // Each entry is placed at its memento's index, so with an empty starting map the result runs
    // from index 0 to size minus 1 in first-seen order.
    Object[] result = new Object[_uniqueObjectsMap.size()];
    Iterator<Map.Entry<Object,ExtractedObjectMemento>> iterator = _uniqueObjectsMap.entrySet()
        .iterator();
    while( iterator.hasNext()) {
      Map.Entry<Object,ExtractedObjectMemento> entry = iterator.next();
      result[entry.getValue().getIndex()] = entry.getKey(); 
    }
    return result;
  }

  private final Map<Object,ExtractedObjectMemento> _uniqueObjectsMap;
  private final Object[] _objectsArray;

  /**
   * Carries only the index, so each replaced object is written as a single int.
   */
  private static final class ExtractedObjectMemento implements Serializable {

    ExtractedObjectMemento(int index) {
      _index = index;
    }

    int getIndex() {
      return _index;
    }

    private static final long serialVersionUID = 1L;

    private final int _index;
  }
}
