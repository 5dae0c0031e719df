/*
 * Kinds of condition, each reporting an integer rank from ConditionKindRank; NORMAL and
 * DEREFERENCE_NONNULL are shared instances compared by identity.
 */
package com.ellelia.flowanalysis.common.precondition.condition.kind;

/**
 * 1: normal 2: exists dereference on non-null
 */
public abstract class ConditionKind {

  public static final ConditionKind NORMAL = new ConditionKind() {

    @Override
    public int getRank() {
      return ConditionKindRank.NORMAL;
    }
  };

  public static final ConditionKind DEREFERENCE_NONNULL = new ConditionKind() {

    @Override
    public int getRank() {
      return ConditionKindRank.DEREFERENCE_NONNULL;
    }
  };

  public abstract int getRank();
}
