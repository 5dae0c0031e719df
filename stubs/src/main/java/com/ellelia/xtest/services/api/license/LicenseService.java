// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.services.api.license;

/**
 * Licence service stand-in. It refuses every feature, always: no feature is enabled and every
 * limit is zero. Nothing can switch it on.
 */
public final class LicenseService implements ILicenseService {

  public static final ILicenseService INSTANCE = new LicenseService();

  private LicenseService() {
    // single instance
  }

  public boolean isEnabled(String sFeature) {
    return false;
  }

  public int getLimit(String sFeature) {
    return 0;
  }
}
