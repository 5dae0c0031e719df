// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.impl.jcs;

/**
 * Failure of a JCS disk repository to store or read an object. Unchecked, because repositories
 * are used through {@link com.ellelia.xtest.repository.api.IRepository}.
 */
public class JcsRepositoryException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public JcsRepositoryException(String sMessage) {
    super(sMessage);
  }

  public JcsRepositoryException(String sMessage, Throwable cause) {
    super(sMessage, cause);
  }
}
