package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * Local variables of the given method.
 */
public final class LocalVariables extends ScopeVariables {

  private ScopeVariables _enclosing = null;

  /**
   * Constructs local variables with the given scope information.
   * 
   * @param scope
   *          The scope that this class tracks.
   * @param enclosing
   *          Parent local variables container.
   */
  public LocalVariables( VariableVisibilityScope scope, ScopeVariables enclosing ) {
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
    // The superclass registers and copies the scope contents first; the enclosing link is then
    // redirected so the clone chain points at cloned parents rather than the originals.
    LocalVariables clone = (LocalVariables)super.deepClone( clones );
    // A null enclosing scope marks the outermost scope and stays null in the clone.
    if( _enclosing != null ) {
      clone._enclosing = UDeepCloning.getClone( clones, _enclosing );
    }
    return clone;
  }

}
