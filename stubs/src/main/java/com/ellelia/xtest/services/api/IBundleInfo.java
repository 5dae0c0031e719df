// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.services.api;

/**
 * Information about the bundle a class was loaded from.
 */
public interface IBundleInfo {

  String getVersion();
}
