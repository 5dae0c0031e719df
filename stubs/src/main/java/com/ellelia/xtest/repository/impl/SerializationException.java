// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.impl;

import java.io.IOException;

/**
 * Failure to serialize or deserialize an object.
 */
public class SerializationException extends IOException {

  private static final long serialVersionUID = 1L;

  public SerializationException(String sMessage) {
    super(sMessage);
  }
}
