// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator.api;

import java.io.InputStream;

/**
 * A message passed over a connection. Its data is null for the message that tells a handler the
 * connection has ended.
 */
public interface IMessage {

  byte[] getData();

  /**
   * Returns a stream reading the data; it is empty when the data is null.
   */
  InputStream getInputStream();
}
