// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator;

import com.ellelia.xtest.communicator.api.IMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A message holding a byte array.
 */
public class Message implements IMessage {

  private final byte[] _data;

  public Message(byte[] data) {
    _data = data;
  }

  public byte[] getData() {
    return _data;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(_data != null ? _data : new byte[0]);
  }
}
