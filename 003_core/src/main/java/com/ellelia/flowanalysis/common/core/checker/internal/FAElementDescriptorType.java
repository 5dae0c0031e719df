/*
 * Classifies a path element by a one-character kind, an importance flag and optional exception
 * data. It encodes these as a short identifier string, and that string alone drives equality and
 * hashing. FAViolationElementDescriptor.parseType reads the same encoding back, so the two must
 * change together.
 */
package com.ellelia.flowanalysis.common.core.checker.internal;

import com.ellelia.xtest.results.api.IFlowAnalysisPathElement;

import java.io.Serializable;

public final class FAElementDescriptorType implements IFlowAnalysisPathElement.Type, Serializable {

  private static final long serialVersionUID = -7107788808377962087L;

  /**
   * Holds only the explicit flag; isImportant also counts a thrown exception or any kind other
   * than 'N' as important.
   */
  private boolean _bImportant;
  private final String _sThrowingMethod;
  private final String _sThrownTypes;
  private final char _kind;

  public FAElementDescriptorType(boolean bImportant, String sThrowingMethod, String sThrownTypes, char kind) {

    _bImportant = bImportant;
    _sThrowingMethod = sThrowingMethod;
    _sThrownTypes = sThrownTypes;
    _kind = kind;
  }

  @Override
  public boolean equals(final Object obj) {

    if (obj == this)
      return true;

    if (obj == null)
      return false;

    if (getClass() != obj.getClass())
      return false;

    // Only identifiers are compared, so two types that differ just in thrown types or throwing
    // method text are equal.
    return getIdentifier().equals(((FAElementDescriptorType)obj).getIdentifier());
  }

  @Override
  public String getIdentifier() {

    StringBuilder sbResult = new StringBuilder();
    // '!' is written only for kinds 'N' and '!', because any other kind is important anyway; an
    // important 'N' that throws gives "!E".
    if (isImportant() && (getKind() == 'N' || getKind() == '!')) {
      sbResult.append('!');
    }

    if (isThrowingException()) {
      sbResult.append('E');
    }

    final char kind = getKind();
    if (kind == 'B') {
      // a branching element is written as a condition followed by a path
      sbResult.append('C').append('P');
    }
    else {
      // Keeps the identifier non-empty: an unimportant 'N' gives ".", and kind 'P' gives ".P".
      if (sbResult.length() == 0) {
        sbResult.append('.');
      }
      if (kind != 'N' && kind != '!') {
        sbResult.append(kind);
      }
    }

    return sbResult.toString();
  }

  public char getKind() {

    return _kind;
  }

  public String getThrowingMethodPresentation() {

    return _sThrowingMethod;
  }

  public String getThrownTypes() {

    return _sThrownTypes;
  }

  @Override
  public int hashCode() {

    return getIdentifier().hashCode();
  }

  public boolean isImportant() {

    return _bImportant || isThrowingException() || getKind() != 'N';
  }

  public boolean isThrowingException() {

    return _sThrownTypes != null;
  }

  public void setImportant(boolean bImportant) {

    _bImportant = bImportant;
  }

  @Override
  public String toString() {

    final StringBuilder sb = new StringBuilder();
    // Uses the raw flag, unlike getIdentifier, and prints absent exception data as null, for
    // example "N,null,null".
    if (_bImportant) {
      sb.append('!');
    }
    sb.append(_kind).append(',').append(_sThrownTypes).append(',').append(_sThrowingMethod);

    return sb.toString();
  }

}
