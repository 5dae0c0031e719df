// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.communicator.api;

/**
 * Failure to set up a connection or to pass a message over it.
 */
public class CommunicatorException extends Exception {

  private static final long serialVersionUID = 1L;

  public CommunicatorException(String sMessage) {
    super(sMessage);
  }

  public CommunicatorException(String sMessage, Throwable cause) {
    super(sMessage, cause);
  }
}
