// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

/**
 * Constants shared by the host framework's analyzers.
 */
public final class ParasoftConstants {

  /** Analysis types of a static analyzer (the name keeps the callers' spelling). */
  public static final String[] STATIC_ANALYIS = { "static" }; //$NON-NLS-1$

  private ParasoftConstants() {
  }
}
