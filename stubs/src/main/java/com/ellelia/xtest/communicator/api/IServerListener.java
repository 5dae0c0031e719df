// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator.api;

/**
 * Told about every client that connects to a server.
 */
public interface IServerListener {

  void newClientConnected(IRemoteConnection remoteConnection);
}
