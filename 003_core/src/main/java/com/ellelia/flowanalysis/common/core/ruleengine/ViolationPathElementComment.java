/*
 * A single comment attached to a path element, made of a message and a kind that defaults to
 * "comment". Its equality decides what a comment list treats as a duplicate.
 */
package com.ellelia.flowanalysis.common.core.ruleengine;

import java.io.Serializable;
import java.util.Objects;

public class ViolationPathElementComment implements Serializable {
  private final String _sMessage;
  private final String _sKind;
  private final boolean _bUnique;
  private static final long serialVersionUID = 1L;

  public ViolationPathElementComment(String sMessage) {
    this(sMessage, "comment");
  }

  public ViolationPathElementComment(String sMessage, String sKind) {
    this(sMessage, sKind, false);
  }

  /**
   * bUnique chooses identity equality; the shorter constructors always pass false.
   */
  public ViolationPathElementComment(String sMessage, String sKind, boolean bUnique) {
    this._sMessage = sMessage;
    this._sKind = sKind;
    this._bUnique = bUnique;
  }

  public String getKind() {
    return this._sKind;
  }

  public String getMessage() {
    return this._sMessage;
  }

  public boolean equals(Object obj) {
    // Unique comments equal only themselves, so a list keeps every unique instance even when the
    // text repeats.
    if (this._bUnique) {
      return super.equals(obj);
    } else {
      if (obj instanceof ViolationPathElementComment) {
        ViolationPathElementComment other = (ViolationPathElementComment)obj;
        // Example: two non-unique comments with kind "comment" and message "x" are equal, so a
        // list stores only the first. Both fields must be non-null here.
        return this._sKind.equals(other._sKind) && this._sMessage.equals(other._sMessage);
      } else {
        return false;
      }
    }
  }

  public int hashCode() {
    // Matches equals: identity hash when unique, otherwise a hash of kind and message.
    return this._bUnique ? super.hashCode() : Objects.hash(this._sKind, this._sMessage);
  }

  public String toString() {
    return this._sMessage;
  }
}
