/*
 * Maps path element numbers to comment lists, creating each list the first time its key receives a
 * comment. Single appends, appendAll and merge all add through the list's add, which skips
 * comments equal to ones already stored. Keys carry no range check, so any Integer is accepted.
 */
package com.ellelia.flowanalysis.common.core.ruleengine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ViolationPathComments implements Serializable {
  private final Map<Integer, ViolationPathElementCommentList> _comments = new HashMap<>();
  private static final long serialVersionUID = 1L;

  public ViolationPathComments() {
  }

  /**
   * Returns null for a key that has never received a comment.
   */
  public ViolationPathElementCommentList get(Integer key) {
    return this._comments.get(key);
  }

  public Set<Integer> keySet() {
    // A live view of the map's keys, so removing a key through the set also drops that entry.
    return this._comments.keySet();
  }

  public ViolationPathElementCommentList remove(Integer key) {
    return this._comments.remove(key);
  }

  public void appendAll(Integer key, ViolationPathElementCommentList list) {
    for(ViolationPathElementComment comment : list) {
      this.append(key, comment);
    }

  }

  public void append(Integer key, String sComment) {
    this.append(key, new ViolationPathElementComment(sComment));
  }

  public void append(Integer key, String sComment, String kind) {
    this.append(key, new ViolationPathElementComment(sComment, kind));
  }

  public void append(Integer key, ViolationPathElementComment comment) {
    ViolationPathElementCommentList comments = this.getOrCreate(key);
    comments.add(comment);
  }

  /**
   * The comment objects are shared with the other instance, not copied; a null argument is
   * ignored.
   */
  public void merge(ViolationPathComments other) {
    if (other == null) {
      return;
    } else {
      for(Integer key : other.keySet()) {
        ViolationPathElementCommentList comments = this.getOrCreate(key);
        comments.addAll(other.get(key));
      }

    }
  }

  private ViolationPathElementCommentList getOrCreate(Integer key) {
    ViolationPathElementCommentList comments = this._comments.get(key);
    if (comments == null) {
      comments = new ViolationPathElementCommentList();
      this._comments.put(key, comments);
    }

    return comments;
  }
}
