// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.api;

import java.io.IOException;

/**
 * Replaces objects while they are serialized and resolves the replacements while they are
 * deserialized.
 */
public interface ISerializationPolicy {

  Object replaceObject(Object obj) throws IOException;

  Object resolveObject(Object obj) throws IOException;

  /**
   * Releases what the policy holds.
   */
  void close();
}
