// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.services.api;

import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small registry of services that the host fills. A service that was not registered is answered
 * with null, as callers expect. The only licence service that can be registered is the stand-in
 * {@link LicenseService}, which refuses every feature; any other licence service is refused.
 */
public final class ServiceUtil {

  private static final Map<Class<?>, Object> _SERVICES = new ConcurrentHashMap<>();
  private static volatile IServicesProvider _servicesProvider = null;

  private ServiceUtil() {
    // utility class
  }

  /**
   * Registers the service under the given service type, replacing an earlier one. A null service
   * removes the registration. A licence service can be registered only under
   * {@link ILicenseService}, and only if it is the refusing stand-in {@link LicenseService#INSTANCE}.
   *
   * @throws IllegalArgumentException for any other licence service
   */
  public static void registerService(Class<?> serviceType, Object service) {
    if (ILicenseService.class.isAssignableFrom(serviceType) || service instanceof ILicenseService) {
      if (!ILicenseService.class.equals(serviceType) || (service != null && service != LicenseService.INSTANCE)) {
        throw new IllegalArgumentException("Licence service refused: only the refusing stand-in " //$NON-NLS-1$
          + LicenseService.class.getName() + " can be registered, under " + ILicenseService.class.getName()); //$NON-NLS-1$
      }
    }
    if (service == null) {
      _SERVICES.remove(serviceType);
    } else if (serviceType.isInstance(service)) {
      _SERVICES.put(serviceType, service);
    } else {
      throw new IllegalArgumentException(service.getClass().getName() + " is not a " + serviceType.getName()); //$NON-NLS-1$
    }
  }

  /**
   * Returns the service registered under the given type, or null when there is none.
   */
  public static Object getService(Class<?> serviceType, IParasoftServiceContext context) {
    return _SERVICES.get(serviceType);
  }

  /**
   * Returns the licence service the host registered (only the refusing stand-in can be), or null
   * when none was registered.
   */
  public static ILicenseService getLicenseService(IParasoftServiceContext context) {
    return (ILicenseService)_SERVICES.get(ILicenseService.class);
  }

  public static void setServicesProvider(IServicesProvider servicesProvider) {
    _servicesProvider = servicesProvider;
  }

  /**
   * Returns the services provider set by the host, or null when there is none.
   */
  public static IServicesProvider getServicesProvider() {
    return _servicesProvider;
  }
}
