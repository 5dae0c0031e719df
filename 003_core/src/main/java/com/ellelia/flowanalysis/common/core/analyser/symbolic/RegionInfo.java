/*
 * Records, for one flow path element, the name each region had and which regions propagated into
 * which, with the path element index and a tracked variable message index. Propagation is stored
 * as source-to-targets sets kept in insertion order; getPropagationSources answers the reverse
 * question by scanning every entry. deepClone gives the copy its own maps and sets while sharing
 * the regions, names and element pointer.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RegionInfo implements IDeepCloneable {

  public RegionInfo(IFlowPathElementPointer elementPointer, int pathElementIndex) {
    _elementPointer = elementPointer;
    _pathElementIndex = pathElementIndex;
  }
  
  public void setTrackedVariableMessageIndex(int index) {
    _trackedVariableMessageIndex = index;
  }
  
  public int getTrackedVariableMessageIndex() {
    return _trackedVariableMessageIndex;
  }

  public IFlowPathElementPointer getFlowPathElementPointer() {
    return _elementPointer;
  }

  public int getPathElementIndex() {
    return _pathElementIndex;
  }

  /**
   * A later name for the same region replaces the earlier one.
   */
  public void putRegionNames(Region region, String name) {
    _names.put(region, name);
  }

  /**
   * Creates the target set on first use; adding the same edge twice keeps one entry.
   */
  public void putRegionPropagations(Region source, Region target) {
    Set<Region> value = _propagation.get(source);
    if (value == null) {
      value = new LinkedHashSet<Region>();
      _propagation.put(source, value);
    }

    value.add(target);
  }

  /**
   * Scans every source, so cost grows with the number of sources; returns a new set, empty when
   * nothing propagates into region.
   */
  public Set<Region> getPropagationSources(Region region) {
    Set<Region> result = new LinkedHashSet<Region>();

    for (Map.Entry<Region, Set<Region>> entry : _propagation.entrySet()) {
      if (entry.getValue().contains(region)) {
        result.add(entry.getKey());
      }
    }

    return result;
  }

  /**
   * False both when source has no targets and when target is not among them.
   */
  public boolean existPropagation(Region source, Region target) {
    Set<Region> sourceValues = _propagation.get(source);
    return sourceValues == null ? false : sourceValues.contains(target);
  }

  public String getName(Region region) {
    return _names.get(region);
  }

  /**
   * Returns the map's live key set, so removing a key from it removes that name here.
   */
  public Set<Region> getRegionNameKeySet() {
    return _names.keySet();
  }

  /**
   * Names and edges are each followed by ', ', e.g. 'R1 -> [R2], '; the message index line follows
   * the propagation list with no line break before it.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(_elementPointer).append(System.lineSeparator());
    sb.append("Names:").append(System.lineSeparator());
    for (Map.Entry<Region, String> entry : _names.entrySet()) {
      sb.append(entry.getKey()).append(": ").append(entry.getValue()).append(", ");
    }

    sb.append(System.lineSeparator()).append(System.lineSeparator());

    sb.append("Propagation:").append(System.lineSeparator());
    for (Map.Entry<Region, Set<Region>> entry : _propagation.entrySet()) {
      sb.append(entry.getKey()).append(" -> ").append(entry.getValue()).append(", ");
    }
    sb.append("_trackedVariableMessageIndex: ")
      .append(_trackedVariableMessageIndex)
      .append(System.lineSeparator());
    sb.append(System.lineSeparator());
    return sb.toString();
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    // The maps and each target set are rebuilt, because putRegionNames and putRegionPropagations
    // change them in place and the copies must not see each other's changes.
    RegionInfo clone = (RegionInfo)super.clone();
    clone._elementPointer = _elementPointer;
    clone._trackedVariableMessageIndex = _trackedVariableMessageIndex;
    clone._names = new HashMap<Region, String>();
    for (Map.Entry<Region, String> entry : _names.entrySet()) {
      clone._names.put(entry.getKey(), entry.getValue());
    }
    clone._propagation = new LinkedHashMap<Region, Set<Region>>();
    for (Map.Entry<Region, Set<Region>> entry : _propagation.entrySet()) {
      clone._propagation.put(entry.getKey(), new LinkedHashSet<Region>(entry.getValue()));
    }
    return clone;
  }

  private IFlowPathElementPointer _elementPointer;
  private int _pathElementIndex;
  private int _trackedVariableMessageIndex = 0;
  private Map<Region, String> _names = new LinkedHashMap<Region, String>();
  private Map<Region, Set<Region>> _propagation = new LinkedHashMap<Region, Set<Region>>();
}
