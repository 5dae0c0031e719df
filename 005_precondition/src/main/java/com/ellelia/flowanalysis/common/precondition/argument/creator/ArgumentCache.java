/*
 * Holds, per thread, a HashMap from expression keys to the arguments built for them, reached
 * through the shared INSTANCE; entries stay until that thread calls clearCacheForThread.
 */
package com.ellelia.flowanalysis.common.precondition.argument.creator;

import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;

import java.util.HashMap;
import java.util.Map;

public class ArgumentCache {
  /**
   * Each thread gets its own empty map on first access, so threads never see each other's entries.
   */
  private ThreadLocal<Map<ExpressionInfo, Argument>> _cache = new ThreadLocal<Map<ExpressionInfo, Argument>>() {
    @Override
    protected Map<ExpressionInfo, Argument> initialValue() {
      return new HashMap<>();
    }
  };

  public void put(ExpressionInfo key, Argument argument) {
    _cache.get().put(key, argument);
  }

  public Argument get(ExpressionInfo key) {
    return _cache.get().get(key);
  }

  public void clearCacheForThread() {
    _cache.get().clear();
  }

  // singleton holder
  public static final ArgumentCache INSTANCE = new ArgumentCache();
}
