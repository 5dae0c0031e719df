/*
 * Pairs a constant variable id with its constant value and compares by both, so equal definitions
 * collapse into one entry in a set such as the cfg's defined constants.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.cfg;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactConstantVariable;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.xtest.common.UObject;
import com.ellelia.flowanalysis.common.util.text.UString;

/**
 * Compact definition of constant variable.
 */
public class CompactConstantVariable implements ICompactConstantVariable {

  private final String _id;

  private final Constant _constValue;

  public CompactConstantVariable(String id, Constant constValue) {
    _id = id;
    _constValue = constValue;
  }

  public String getId() {
    return _id;
  }

  public Constant getValue() {
    return _constValue;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof CompactConstantVariable)) {
      return false;
    }
    final CompactConstantVariable other = (CompactConstantVariable)obj;
    return UString.equals(_id, other._id) && UObject.equals(_constValue, other._constValue);
  }

  /**
   * Needs a non-null id, unlike equals, while a null value just skips its term; an id hash h and
   * value hash v give 11 × (77 + h) + v = 847 + 11h + v, or 77 + h with no value.
   */
  public int hashCode() {
    int result = 7;
    result = 11 * result + _id.hashCode();
    if (_constValue != null) {
      result = 11 * result + _constValue.hashCode();
    }
    return result;
  }
}
