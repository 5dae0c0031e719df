/*
 * An insertion-ordered list of comments that keeps out duplicates, each add scanning the whole
 * list.
 */
package com.ellelia.flowanalysis.common.core.ruleengine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViolationPathElementCommentList implements Iterable<ViolationPathElementComment>, Serializable {
  private final List<ViolationPathElementComment> _comments = new ArrayList<>();
  private static final long serialVersionUID = 1L;

  public ViolationPathElementCommentList() {
  }

  public void addAll(ViolationPathElementCommentList other) {
    // A null list adds nothing.
    if (other != null) {
      for(ViolationPathElementComment comment : other) {
        this.add(comment);
      }

    }
  }

  public void add(ViolationPathElementComment comment) {
    // contains calls the incoming comment's equals, so a non-unique comment is dropped when any
    // stored comment, unique or not, has the same kind and message.
    if (!this._comments.contains(comment)) {
      this._comments.add(comment);
    }

  }

  public Iterator<ViolationPathElementComment> iterator() {
    return this._comments.iterator();
  }

  public int getSize() {
    return this._comments.size();
  }

  public String toString() {
    return this._comments.toString();
  }
}
