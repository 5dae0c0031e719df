/*
 * Hands out small sequential ids for IIdentifiable objects, with one calculator per thread reached
 * through get(). UnknownValue instances and all other identifiables are numbered in separate maps,
 * keyed by hashCode. The ids restart from zero only after suspiciousPointAnalysisFinished clears
 * both maps.
 */
package com.ellelia.flowanalysis.common.cfg.id;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;

import java.util.HashMap;
import java.util.Map;

public class IdCalculator {
  protected static ThreadLocal<IdCalculator> INSTANCE = new ThreadLocal<IdCalculator>() {
    @Override
    protected IdCalculator initialValue() {
      return new IdCalculator();
    }
  };

  public static IdCalculator get() {
    return INSTANCE.get();
  }

  private Map<Integer, Integer> _valuesMap = new HashMap<>();
  private Map<Integer, Integer> _othersMap = new HashMap<>();

  public int getId(IIdentifiable identifiable) {
    Integer hashCode = identifiable.hashCode();
    if (identifiable instanceof UnknownValue) {

      // The size is read before the insert, so the first new hash gets 0, the next 1, and so on.
      // Objects with equal hash codes share one id.
      _valuesMap.putIfAbsent(hashCode, _valuesMap.size());
      return _valuesMap.get(hashCode);
    } else {
      _othersMap.putIfAbsent(hashCode, _othersMap.size());
      return _othersMap.get(hashCode);
    }

  }

  public void suspiciousPointAnalysisFinished() {
    _valuesMap.clear();
    _othersMap.clear();
  }
}
