/*
 * Condition kind of rank 3 tied to one method call. Unlike the shared kind constants, separate
 * instances are equal, and hash alike, whenever their method calls are equal.
 */
package com.ellelia.flowanalysis.common.precondition.condition.kind;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;

public class ExternalUseNonNull extends ConditionKind {

  public ExternalUseNonNull(IMethodCall relatedMethodCall) {
    _relatedMethodCall = relatedMethodCall;
  }

  @Override
  public int getRank() {
    return ConditionKindRank.EXTERNAL_USE_NON_NULL;
  }

  public IMethodCall getRelatedMethodCall() {
    return _relatedMethodCall;
  }

  @Override
  public int hashCode() {
    // Hashing only the method call keeps hashCode consistent with equals.
    return _relatedMethodCall.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ExternalUseNonNull)) {
      return false;
    }
    ExternalUseNonNull other = (ExternalUseNonNull) obj;
    return other._relatedMethodCall.equals(_relatedMethodCall);
  }

  private IMethodCall _relatedMethodCall;
}
