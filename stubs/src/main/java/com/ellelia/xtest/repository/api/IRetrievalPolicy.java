// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.api;

import java.io.IOException;

/**
 * Resolves objects while they are retrieved from an archivist.
 */
public interface IRetrievalPolicy {

  Object resolveObject(Object obj) throws IOException;
}
