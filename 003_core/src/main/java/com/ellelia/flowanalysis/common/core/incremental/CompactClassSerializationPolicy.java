/*
 * Replaces Java class descriptors in serialized streams with integer ids, keeping a two-way map
 * from id to descriptor so a reader holding the same map can restore them. Ids are assigned in
 * order of first write, counting up from 0. The map can be exported as a copy, imported, or diffed
 * against an earlier export so only new entries need to be shipped. Writing and reading
 * descriptors are synchronized on the instance.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.util.collections.BidirectionalMap11Adapter;
import com.ellelia.flowanalysis.common.util.collections.IBidirectionalMap11;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.impl.ClassResolutionPolicy;
import com.ellelia.xtest.repository.impl.SerializationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

public class CompactClassSerializationPolicy extends ClassResolutionPolicy implements IClassSerializationPolicy {

  public CompactClassSerializationPolicy(ClassLoader classLoader) {
    super(classLoader);
  }

  /**
   * Lookup by id uses the hash map; lookup by descriptor uses the tree map ordered by the
   * descriptor's string form, so two descriptors with equal strings share one id.
   */
  private final IBidirectionalMap11<Integer, ObjectStreamClass> _idToClassMap = (IBidirectionalMap11<Integer, ObjectStreamClass>)new BidirectionalMap11Adapter<Integer, ObjectStreamClass>(
                                                                              new HashMap<Integer, ObjectStreamClass>(), new TreeMap<ObjectStreamClass, Integer>(new ClassDescriptorComparator()));

  /**
   * A descriptor not seen before gets the current map size as its id; for example, the third new
   * descriptor gets 2.
   */
  public synchronized void writeClassDescriptor(final ObjectOutputStream out, final ObjectStreamClass desc) throws IOException {
    Integer id = _idToClassMap.getKey(desc);
    if (null == id) {
      id = _idToClassMap.size();
      _idToClassMap.put(id, desc);
    }
    out.writeInt(id);
  }

  /**
   * Fails with SerializationException when the id is unknown, for example when the stream used
   * descriptors that were never added to this map.
   */
  public synchronized ObjectStreamClass readClassDescriptor(ObjectInputStream in) throws IOException {
    Integer id = in.readInt();
    ObjectStreamClass desc = _idToClassMap.get(id);
    if (null == desc) {
      throw new SerializationException("Can't find descriptor for id: " + id);
    }
    return desc;
  }

  /**
   * Returns a copy, so later writes do not change the result.
   */
  public IBidirectionalMap11<Integer, ObjectStreamClass> getClassDescriptors() {
    IBidirectionalMap11<Integer, ObjectStreamClass> result = (IBidirectionalMap11<Integer, ObjectStreamClass>)new BidirectionalMap11Adapter<Integer, ObjectStreamClass>(
                                                                                                                                                                  new HashMap<Integer, ObjectStreamClass>(), new TreeMap<ObjectStreamClass, Integer>(new ClassDescriptorComparator()));
    result.putAll(_idToClassMap);
    return result;
  }

  public void addClassDescriptors(IBidirectionalMap11<Integer, ObjectStreamClass> map) {
    _idToClassMap.putAll(map);
  }

  /**
   * Returns the entries whose ids run from the previous map's size up to the current size; for
   * example, previous size 3 and current size 5 gives ids 3 and 4. A null or empty previous map
   * returns a full copy.
   */
  public IBidirectionalMap11<Integer, ObjectStreamClass> getClassDescriptorsDifferences(IBidirectionalMap11<Integer, ObjectStreamClass> previousDescriptors) {
    if (null == previousDescriptors || 0 == previousDescriptors.size()) {
      return getClassDescriptors();
    }

    IBidirectionalMap11<Integer, ObjectStreamClass> result = (IBidirectionalMap11<Integer, ObjectStreamClass>)new BidirectionalMap11Adapter<Integer, ObjectStreamClass>(
                                                                                                                                                                  new HashMap<Integer, ObjectStreamClass>(), new TreeMap<ObjectStreamClass, Integer>(new ClassDescriptorComparator()));
    for (int i = previousDescriptors.size(); i < _idToClassMap.size(); ++i) {
      result.put(i, _idToClassMap.get(i));
    }
    return result;
  }


  private static class ClassDescriptorComparator implements Comparator<ObjectStreamClass>, Serializable {

    private static final long serialVersionUID = 6685143518902934018L;

    /**
     * Orders descriptors by their string form, which defines descriptor identity in the reverse
     * map.
     */
    public int compare(ObjectStreamClass o1, ObjectStreamClass o2) {
      return o1.toString().compareTo(o2.toString());
    }

  }

  /**
   * The map lives only in memory, so there is nothing to persist.
   */
  @Override
  public void save() {
    // nothing to save
  }

}
