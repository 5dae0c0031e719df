// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.profiler;

import java.io.Serializable;

/**
 * Identifies a {@link PerformanceMeter} within a {@link Profiler}: the owner (usually a class name)
 * and the meter's name.
 */
public final class PerformanceMeterId implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sOwner;
  private final String _sName;

  PerformanceMeterId(String sOwner, String sName) {
    _sOwner = sOwner;
    _sName = sName;
  }

  public static PerformanceMeterId createId(Class<?> owner, String sName) {
    return new PerformanceMeterId(owner.getName(), sName);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PerformanceMeterId)) {
      return false;
    }
    PerformanceMeterId other = (PerformanceMeterId)obj;
    return _sOwner.equals(other._sOwner) && _sName.equals(other._sName);
  }

  @Override
  public int hashCode() {
    return _sOwner.hashCode() * 31 + _sName.hashCode();
  }

  /**
   * @return "owner: name"
   */
  @Override
  public String toString() {
    return _sOwner + ": " + _sName; //$NON-NLS-1$
  }
}
