package com.ellelia.flowanalysis.common.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Java serialization of objects to and from byte arrays, e.g. for data stored in files between
 * runs.
 */
public final class USerialization {

  private USerialization() {
    // static class
  }

  /**
   * @return the serialized form of the object
   */
  public static byte[] serialize(Serializable object) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bytes);
    try {
      oos.writeObject(object);
    } finally {
      // Closing in finally runs on failure too. Closing also flushes the object stream into the
      // byte array.
      oos.close();
    }
    // The bytes are read only after close, so buffered output is included.
    return bytes.toByteArray();
  }

  /**
   * Creates a stream reading objects from the serialized form. Classes are first looked up by the
   * class loader of the engine, so that objects of engine classes can be read whatever the
   * caller's class loader is.
   */
  public static ObjectInputStream createDeserializationStream(byte[] bytes) throws IOException {
    return new ObjectInputStream(new ByteArrayInputStream(bytes)) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        try {
          // initialize=false keeps static initializers from running while a class is resolved.
          return Class.forName(desc.getName(), false, USerialization.class.getClassLoader());
        } catch (ClassNotFoundException e) {
          // Classes the engine loader cannot find fall back to the default resolution.
          return super.resolveClass(desc);
        }
      }
    };
  }
}
