package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.utils.UCfgFlags;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelMethod;

/**
 * Class for storing and retrieving of Configuration
 */
public class Configuration {

  private Configuration() {}

  /**
   * Sets scoped method info provider used for this session
   * 
   * @param methodInfoProvider - method info provider
   */
  public static void setScopedMethodInfoProvider(ScopedMethodInfoProvider methodInfoProvider) {
    // Static and shared: this setting affects every component using Configuration until it is
    // replaced.
    _methodInfoProvider = methodInfoProvider;
  }

  /**
   * Gets scoped method info provider used for this session
   */
  public static ScopedMethodInfoProvider getScopedMethodInfoProvider() {
    return _methodInfoProvider;
  }

  /**
   * Checks if a CFG is available for the given method
   * 
   * @param method - IR method to check
   * @return true if method has a body and an associated CFG; else, return false
   */
  public static boolean isCfgAvailable(IModelMethod method) {
    return !UModelMethod.isBodyless( method ) && existCfgIdentifier( method );
  }

  /**
   * Check if given model method has an associated CFG
   * 
   * @param method - model method or model constructor
   * @return true if model method has an associated CFG, false otherwise
   */
  public static boolean existCfgIdentifier(IModelMethod method) {
    // Throws NullPointerException if no provider has been set yet.
    IMethodInfo info = _methodInfoProvider.getMethodInfo( method );
    return info.getCfgIdentifiers().length > 0;
  }

  /**
   * Returns true if method has no body, or if all CFGs of the method are code models
   */
  public static boolean isThirdPartyOrCodeModeledMethod(IModelMethod method) {
    if (UModelMethod.isBodyless( method )) {
      return true;
    }
    IMethodInfo info = _methodInfoProvider.getMethodInfo( method );
    // A method with no CFG identifiers also returns true here.
    for (ICfgIdentifier cfgIdentifier : info.getCfgIdentifiers()) {
      // check if the CFG for the method is a code model
      if (!UCfgFlags.isCodeModel( _methodInfoProvider.getGraph( cfgIdentifier ) )) {
        return false;
      }
    }
    return true;
  }

  // Method info provider shared between the components of the session.
  private static ScopedMethodInfoProvider _methodInfoProvider = null;
}
