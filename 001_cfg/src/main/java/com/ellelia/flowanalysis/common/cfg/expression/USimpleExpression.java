/*
 * Holds a shared empty expression array and a collection-to-array conversion that reuses it.
 */
package com.ellelia.flowanalysis.common.cfg.expression;

import java.util.Collection;

public final class USimpleExpression {

  private USimpleExpression() {
    // utility
  }

  public static final ISimpleExpression[] EMPTY = new ISimpleExpression[0];

  public static ISimpleExpression[] toArray(Collection<ISimpleExpression> col) {
    final int size = col.size();
    // An empty collection returns the shared EMPTY array, so no new zero-length array is
    // allocated.
    return size == 0 ? EMPTY : col.toArray(new ISimpleExpression[size]);
  }

}
