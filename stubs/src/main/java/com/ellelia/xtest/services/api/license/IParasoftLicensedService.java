// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.services.api.license;

import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

/**
 * A service that runs only when its licence allows it.
 */
public interface IParasoftLicensedService extends IParasoftService {

  boolean isLicenseEnabled(IParasoftServiceContext context);
}
