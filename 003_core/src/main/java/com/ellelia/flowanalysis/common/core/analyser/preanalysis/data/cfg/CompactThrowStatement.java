/*
 * Records one throw statement of a method by its index, thrown type id and containing block id,
 * plus a link to the owning cfg that CompactCfg's constructor sets after the statement is created.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactThrowStatement;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.common.UObject;

/**
 * Default implementation of a ICompactThrowStatement.
 */
public class CompactThrowStatement implements ICompactThrowStatement {

  private ICompactCfg _compactCfg;

  private final int _index;

  private final String _sThrownTypeId;

  private final int _containingBlockId;

  public CompactThrowStatement(int index, String sThrownTypeId, int containingBlockId) {
    _index = index;
    _sThrownTypeId = sThrownTypeId;
    _containingBlockId = containingBlockId;
  }

  public ICompactCfg getCompactCfg() {
    return _compactCfg;
  }

  public void setCompactCfg(ICompactCfg compactCfg) {
    _compactCfg = compactCfg;
  }

  public int getIndex() {
    return _index;
  }

  public String getThrownTypeId() {
    return _sThrownTypeId;
  }

  public int getContainingBlockId() {
    return _containingBlockId;
  }

  /**
   * Compares index, containing block and thrown type only, so matching statements from different
   * cfgs are equal.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof CompactThrowStatement)) {
      return false;
    }
    final CompactThrowStatement other = (CompactThrowStatement)obj;
    return _index == other._index && _containingBlockId == other._containingBlockId &&
        UString.equals(_sThrownTypeId, other._sThrownTypeId);
  }

  /**
   * Mixes the same three fields that equals uses; for index 2, block 3 and a thrown type hash t it
   * gives 9 × (9 × (4 × 9 + 2) + t) + 3 = 3081 + 9t.
   */
  public int hashCode() {
    int result = 4;
    result = 9 * result + _index;
    result = 9 * result + UObject.hashCode(_sThrownTypeId);
    result = 9 * result + _containingBlockId;
    return result;
  }
}
