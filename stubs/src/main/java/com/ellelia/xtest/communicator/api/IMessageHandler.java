// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator.api;

/**
 * Receives the messages that come over a connection, on the connection's reading thread.
 */
public interface IMessageHandler {

  void messageReceived(IMessage message);
}
