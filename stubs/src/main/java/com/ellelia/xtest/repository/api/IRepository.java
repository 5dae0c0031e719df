// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.api;

/**
 * A key-value store of objects.
 */
public interface IRepository {

  /**
   * Returns the object stored under the key, or null when there is none.
   */
  Object retrieve(Object key);

  /**
   * Stores the object under the key, replacing an earlier one; a null object removes the key.
   */
  void store(Object key, Object object);

  /**
   * Removes every stored object.
   */
  void clear();

  /**
   * Releases the repository; stored objects that are persistent stay stored.
   */
  void close();
}
