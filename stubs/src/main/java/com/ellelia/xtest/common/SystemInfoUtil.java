// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the machine.
 */
public final class SystemInfoUtil {

  private SystemInfoUtil() {
  }

  /**
   * @return this machine's host name, or "localhost" when it cannot be found out
   */
  public static String getHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return "localhost"; //$NON-NLS-1$
    }
  }
}
