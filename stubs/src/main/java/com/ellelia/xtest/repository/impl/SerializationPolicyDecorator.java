// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.impl;

import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.IOException;

/**
 * Base of policies that handle some objects themselves and pass the rest on to a decorated
 * policy.
 */
public class SerializationPolicyDecorator implements ISerializationPolicy {

  private final ISerializationPolicy _decorated;

  public SerializationPolicyDecorator(ISerializationPolicy decorated) {
    _decorated = decorated;
  }

  public Object replaceObject(Object obj) throws IOException {
    return _decorated.replaceObject(obj);
  }

  public Object resolveObject(Object obj) throws IOException {
    return _decorated.resolveObject(obj);
  }

  public void close() {
    _decorated.close();
  }
}
