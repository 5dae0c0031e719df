// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

import java.util.Locale;

/**
 * System settings: Java system properties first, environment variables second.
 */
public final class USystem {

  private USystem() {
  }

  /**
   * @return the system property of that name, or else the environment variable, or null
   */
  public static String getPropOrEnv(String sName) {
    String sValue = System.getProperty(sName);
    return sValue != null ? sValue : System.getenv(sName);
  }

  /**
   * @return whether {@link #getPropOrEnv(String)} gives "true" (in any case)
   */
  public static boolean isPropOrEnv(String sName) {
    return "true".equalsIgnoreCase(getPropOrEnv(sName)); //$NON-NLS-1$
  }

  public static boolean isWindowsOS() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }
}
