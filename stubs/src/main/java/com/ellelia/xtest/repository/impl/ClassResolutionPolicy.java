// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.IClassSerializationPolicy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Class policy that writes class descriptors in the standard form and finds classes through a
 * given class loader. It works on the streams of {@link ElementSerializer}.
 */
public class ClassResolutionPolicy implements IClassSerializationPolicy {

  private final ClassLoader _classLoader;

  public ClassResolutionPolicy(ClassLoader classLoader) {
    _classLoader = classLoader;
  }

  /**
   * Uses the class loader of the given class.
   */
  public ClassResolutionPolicy(Class<?> clazz) {
    this(clazz.getClassLoader());
  }

  public void writeClassDescriptor(ObjectOutputStream out, ObjectStreamClass desc) throws IOException {
    ((ElementSerializer.PolicyObjectOutputStream)out).writeStandardClassDescriptor(desc);
  }

  public ObjectStreamClass readClassDescriptor(ObjectInputStream in) throws IOException, ClassNotFoundException {
    return ((ElementSerializer.PolicyObjectInputStream)in).readStandardClassDescriptor();
  }

  public Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    String sName = desc.getName();
    try {
      return Class.forName(sName, false, _classLoader);
    } catch (ClassNotFoundException e) {
      Class<?> primitive = getPrimitiveClass(sName);
      if (primitive != null) {
        return primitive;
      }
      throw e;
    }
  }

  public void save() {
    // nothing is kept across runs
  }

  private static Class<?> getPrimitiveClass(String sName) {
    switch (sName) {
      case "boolean": return boolean.class; //$NON-NLS-1$
      case "byte": return byte.class; //$NON-NLS-1$
      case "char": return char.class; //$NON-NLS-1$
      case "short": return short.class; //$NON-NLS-1$
      case "int": return int.class; //$NON-NLS-1$
      case "long": return long.class; //$NON-NLS-1$
      case "float": return float.class; //$NON-NLS-1$
      case "double": return double.class; //$NON-NLS-1$
      case "void": return void.class; //$NON-NLS-1$
      default: return null;
    }
  }
}
