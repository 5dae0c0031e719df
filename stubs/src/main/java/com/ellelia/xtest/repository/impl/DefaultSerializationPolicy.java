// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.ISerializationPolicy;

/**
 * Policy that neither replaces nor resolves anything: plain Java serialization.
 */
public final class DefaultSerializationPolicy implements ISerializationPolicy {

  public static final DefaultSerializationPolicy INSTANCE = new DefaultSerializationPolicy();

  private DefaultSerializationPolicy() {
    // single instance
  }

  public Object replaceObject(Object obj) {
    return obj;
  }

  public Object resolveObject(Object obj) {
    return obj;
  }

  public void close() {
    // nothing held
  }
}
