// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.services.api;

/**
 * Gives information about the bundles of the running host.
 */
public interface IServicesProvider {

  /**
   * Returns information about the bundle the given class belongs to, or null when unknown.
   */
  IBundleInfo getBundleInfo(Class<?> clazz);
}
