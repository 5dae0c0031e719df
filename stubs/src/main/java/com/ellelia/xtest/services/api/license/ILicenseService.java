// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.services.api.license;

/**
 * Answers whether licensed features are enabled and what limits apply to them.
 */
public interface ILicenseService {

  boolean isEnabled(String sFeature);

  int getLimit(String sFeature);
}
