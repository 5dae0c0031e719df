/*
 * Integer ranks returned by the ConditionKind implementations, 1 to 3.
 */
package com.ellelia.flowanalysis.common.precondition.condition.kind;

public class ConditionKindRank {
  public static final int NORMAL = 1;
  public static final int DEREFERENCE_NONNULL = 2;
  public static final int EXTERNAL_USE_NON_NULL = 3;
}
