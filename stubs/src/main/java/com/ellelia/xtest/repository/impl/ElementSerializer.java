// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

/**
 * Java serialization of objects through a serialization policy (replacing objects on write and
 * resolving them on read) and a class policy (writing class descriptors and finding classes).
 * Without a class policy descriptors are written in the standard form and classes are found the
 * standard way.
 */
public class ElementSerializer {

  private final ISerializationPolicy _policy;
  private final IClassSerializationPolicy _classPolicy;

  public ElementSerializer(ISerializationPolicy policy) {
    this(policy, null);
  }

  public ElementSerializer(ISerializationPolicy policy, IClassSerializationPolicy classPolicy) {
    _policy = policy;
    _classPolicy = classPolicy;
  }

  public byte[] serialize(Object object) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = createObjectOutputStream(bytes)) {
      out.writeObject(object);
    }
    return bytes.toByteArray();
  }

  /**
   * Writes the object to the file, replacing its contents.
   */
  public void serialize(File file, Object object) throws IOException {
    try (ObjectOutputStream out = createObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
      out.writeObject(object);
    }
  }

  public Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    try (ObjectInputStream in = createObjectInputStream(new ByteArrayInputStream(bytes))) {
      return in.readObject();
    }
  }

  public Object deserialize(File file) throws IOException, ClassNotFoundException {
    try (ObjectInputStream in = createObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      return in.readObject();
    }
  }

  /**
   * Returns a stream writing through the policies of this serializer; the stream header is
   * written at once.
   */
  public ObjectOutputStream createObjectOutputStream(OutputStream out) throws IOException {
    return new PolicyObjectOutputStream(out, _policy, _classPolicy);
  }

  /**
   * Returns a stream reading through the policies of this serializer; the stream header is read
   * at once, and the stream reads no further than each object needs.
   */
  public ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
    return new PolicyObjectInputStream(in, _policy, _classPolicy);
  }

  static final class PolicyObjectOutputStream extends ObjectOutputStream {

    private final ISerializationPolicy _policy;
    private final IClassSerializationPolicy _classPolicy;

    PolicyObjectOutputStream(OutputStream out, ISerializationPolicy policy, IClassSerializationPolicy classPolicy)
        throws IOException {
      super(out);
      _policy = policy;
      _classPolicy = classPolicy;
      enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
      return _policy.replaceObject(obj);
    }

    @Override
    protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
      if (_classPolicy != null) {
        _classPolicy.writeClassDescriptor(this, desc);
      } else {
        super.writeClassDescriptor(desc);
      }
    }

    void writeStandardClassDescriptor(ObjectStreamClass desc) throws IOException {
      super.writeClassDescriptor(desc);
    }
  }

  static final class PolicyObjectInputStream extends ObjectInputStream {

    private final ISerializationPolicy _policy;
    private final IClassSerializationPolicy _classPolicy;

    PolicyObjectInputStream(InputStream in, ISerializationPolicy policy, IClassSerializationPolicy classPolicy)
        throws IOException {
      super(in);
      _policy = policy;
      _classPolicy = classPolicy;
      enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
      return _policy.resolveObject(obj);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
      return (_classPolicy != null) ? _classPolicy.readClassDescriptor(this) : super.readClassDescriptor();
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
      return (_classPolicy != null) ? _classPolicy.resolveClass(desc) : super.resolveClass(desc);
    }

    ObjectStreamClass readStandardClassDescriptor() throws IOException, ClassNotFoundException {
      return super.readClassDescriptor();
    }
  }
}
