// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator.api;

/**
 * Creates servers and client connections for one host and port.
 */
public interface ISocketConnectionFactory {

  ISocketServer createServer() throws CommunicatorException;

  IRemoteConnection connect() throws CommunicatorException;
}
