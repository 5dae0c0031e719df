// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.api;

import java.io.IOException;

/**
 * Replaces objects while they are stored by an archivist; a null replacement stores null.
 */
public interface IStorePolicy {

  Object replaceObject(Object obj) throws IOException;
}
