/*
 * Serializable pair of method arrays, the virtual methods and the exited methods, as collected by
 * MethodCallsTracker and stored or compared by MethodCallsStorage; the arrays are kept and
 * returned as given.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.io.Serializable;

final class MethodCallsData implements Serializable {

  private static final long serialVersionUID = 1L;

  private final IModelMethod[] _virtualMethods;
  private final IModelMethod[] _exitedMethods;

  MethodCallsData( IModelMethod[] virtualMethods, IModelMethod[] exitedMethods) {
    _virtualMethods = virtualMethods;
    _exitedMethods = exitedMethods;
  }

  public IModelMethod[] getVirtualMethods() {
    return _virtualMethods;
  }

  public IModelMethod[] getExitedMethods() {
    return _exitedMethods;
  }
}
