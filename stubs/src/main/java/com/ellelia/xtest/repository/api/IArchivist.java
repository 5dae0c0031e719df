// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.api;

/**
 * Persistent store of objects addressed by locators.
 */
public interface IArchivist {

  void store(Locator locator, Object object, IStorePolicy policy) throws RepositoryException;

  /**
   * Returns the object stored under the locator, or null when there is none.
   */
  Object retrieve(Locator locator, IRetrievalPolicy policy) throws RepositoryException;
}
