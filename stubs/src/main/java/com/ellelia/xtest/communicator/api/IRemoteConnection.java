// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator.api;

/**
 * A connection to the other side. Messages that arrive are passed to the handlers; reading starts
 * when the first handler is added.
 */
public interface IRemoteConnection {

  void addMessageHandler(IMessageHandler handler);

  void sendMessage(IMessage message) throws CommunicatorException;

  void close();
}
