// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator;

import com.ellelia.xtest.communicator.api.ISocketConnectionFactory;

/**
 * Creates factories for TCP connections that pass length-prefixed messages.
 */
public final class UCommunicator {

  private UCommunicator() {
    // utility class
  }

  /**
   * Returns a factory for the loopback address. With port 0 a server is bound to a free port,
   * which {@link com.ellelia.xtest.communicator.api.ISocketServer#getPort()} then tells.
   */
  public static ISocketConnectionFactory createSocketFactory(int port) {
    return new SocketConnectionFactory(null, port);
  }

  /**
   * Returns a factory for the given host name and port.
   */
  public static ISocketConnectionFactory createSocketFactory(String sHost, int port) {
    return new SocketConnectionFactory(sHost, port);
  }
}
