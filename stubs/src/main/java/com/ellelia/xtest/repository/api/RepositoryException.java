// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.api;

/**
 * Failure to store or retrieve an object.
 */
public class RepositoryException extends Exception {

  private static final long serialVersionUID = 1L;

  public RepositoryException(String sMessage) {
    super(sMessage);
  }

  public RepositoryException(String sMessage, Throwable cause) {
    super(sMessage, cause);
  }
}
