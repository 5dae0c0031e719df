package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.util.text.UString;

/**
 * Compact definition of method call.
 */
public class CompactMethodCall implements ICompactMethodCall {

  private ICompactCfg _compactCfg;

  private final int _index;

  private final long _flags;

  private final String _targetBinaryMethodUniqueId;

  private final String _targetSourceMethodUniqueId;

  private final String _targetObjectTypeId;

  private final int _containingBlockId;

  /**
   * @param index The index of this method call.
   * @param flags The flags describing invocation.
   * @param targetBinaryMethodUniqueId The binary unique id of the target method.
   * @param targetSourceMethodUniqueId The source unique id of the target method.
   * @param targetObjectTypeId The type id of the target object.
   * @param containingBlockId The id of the block containing this call.
   */
  public CompactMethodCall(int index, long flags, String targetBinaryMethodUniqueId, String targetSourceMethodUniqueId,
      String targetObjectTypeId, int containingBlockId) {
    _index = index;
    _flags = flags;
    _targetBinaryMethodUniqueId = targetBinaryMethodUniqueId;
    _targetSourceMethodUniqueId = targetSourceMethodUniqueId;
    _targetObjectTypeId = targetObjectTypeId;
    _containingBlockId = containingBlockId;
  }

  public ICompactCfg getCompactCfg() {
    return _compactCfg;
  }

  public void setCompactCfg(ICompactCfg compactCfg) {
    _compactCfg = compactCfg;
  }

  public long getFlags() {
    return _flags;
  }

  public String getTargetBinaryMethodUniqueId() {
    return _targetBinaryMethodUniqueId;
  }

  public String getTargetSourceMethodUniqueId() {
    return _targetSourceMethodUniqueId;
  }

  public String getTargetObjectTypeId() {
    return _targetObjectTypeId;
  }

  public int getIndex() {
    return _index;
  }

  public int getContainingBlockId() {
    return _containingBlockId;
  }

  /**
   * Identity equality is used, so two calls with equal fields stay distinct in hash sets.
   */
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  public int hashCode() {
    return super.hashCode();
  }

  /**
   * Calls from different methods order by method unique id, and within a method by index; the
   * method id is only compared when both calls have an owner.
   */
  public int compareTo(ICompactMethodCall o) {
    final ICompactCfg cfg = getCompactCfg();
    final ICompactCfg oCfg = o.getCompactCfg();
    if (cfg != null && oCfg != null) {
      if (!UString.equals(cfg.getMethodUniqueId(), oCfg.getMethodUniqueId())) {
        // Reaching here means both ids differ, so the receiver's id must not be null.
        return cfg.getMethodUniqueId().compareTo(oCfg.getMethodUniqueId());
      }
    }
    // For example indexes 3 and 5 give -1; equal indexes give 0, which makes a TreeSet treat the
    // calls as duplicates even though equals is identity.
    return getIndex() == o.getIndex() ? 0 : getIndex() > o.getIndex() ? 1 : -1;
  }
}
