/*
 * Storage that exposes its serialization policy and releases all its resources on close.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.xtest.repository.api.ISerializationPolicy;

public interface IPersistentStorage {

  /**
   * release all resources
   */
  public void close();

  public ISerializationPolicy getSerializationPolicy();

}
