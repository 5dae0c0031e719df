// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Decides how class descriptors are written to and read from serialization streams, and how the
 * classes they name are found.
 */
public interface IClassSerializationPolicy {

  void writeClassDescriptor(ObjectOutputStream out, ObjectStreamClass desc) throws IOException;

  ObjectStreamClass readClassDescriptor(ObjectInputStream in) throws IOException, ClassNotFoundException;

  Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException;

  /**
   * Saves whatever the policy keeps across runs.
   */
  void save();
}
