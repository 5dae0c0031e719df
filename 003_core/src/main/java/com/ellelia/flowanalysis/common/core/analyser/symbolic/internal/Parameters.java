package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * Formal parameters of the given method.
 */
public class Parameters extends ScopeVariables {

  private ScopeVariables _enclosing = null;

  /**
   * Constructs value tracker for parameters.
   * 
   * @param scope
   *          The parameter scope.
   */
  public Parameters( MethodParameterScope scope ) {
    // Without an enclosing scope this is the bottom of the chain, which is how MethodVariables
    // creates it.
    super( scope );
  }

  public Parameters( MethodParameterScope scope, ScopeVariables enclosing ) {
    super( scope );
    _enclosing = enclosing;
  }

  /**
   * Fetch the current enclosing scope variable tracker.
   * 
   * @return The current enclosing scope variable tracker.
   */
  @Override
  public ScopeVariables getEnclosing() {
    return _enclosing;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones )
    throws CloneNotSupportedException {
    // The enclosing link is redirected to its clone so the cloned chain does not reach into the
    // original state.
    Parameters clone = (Parameters)super.deepClone( clones );
    if( _enclosing != null ) {
      clone._enclosing = UDeepCloning.getClone( clones, _enclosing );
    }
    return clone;
  }

}
