// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator.api;

/**
 * A server socket accepting client connections.
 */
public interface ISocketServer {

  /**
   * Returns the port the server is bound to.
   */
  int getPort();

  /**
   * Starts accepting clients.
   */
  void startServer();

  void addServerListener(IServerListener listener);

  /**
   * Stops accepting clients and closes the connections it accepted.
   */
  void close();
}
