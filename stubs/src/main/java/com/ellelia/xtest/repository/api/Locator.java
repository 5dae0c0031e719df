// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.api;

import java.io.Serializable;

/**
 * Address of a stored object: the type of the object and a context string naming it among the
 * objects of that type.
 */
public final class Locator implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sTypeName;
  private final String _sContext;

  public Locator(Class<?> type, String sContext) {
    _sTypeName = type.getName();
    _sContext = sContext;
  }

  public String getTypeName() {
    return _sTypeName;
  }

  public String getContext() {
    return _sContext;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Locator)) {
      return false;
    }
    Locator other = (Locator)obj;
    return _sTypeName.equals(other._sTypeName) && _sContext.equals(other._sContext);
  }

  @Override
  public int hashCode() {
    return 31 * _sTypeName.hashCode() + _sContext.hashCode();
  }

  @Override
  public String toString() {
    return _sTypeName + '/' + _sContext;
  }
}
