/*
 * Serializable holder of one method's coverage: the CFG language and its version, the body methods
 * with their per-method version data, the bodiless methods, and method-call data. Fields are set
 * once in the constructor, and the getters return the arrays as stored.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.io.Serializable;

final class CoverageInformation implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String           _sLanguage;
  private final int              _languageVersion;
  private final IModelMethod[]      _bodyMethods;
  /**
   * Entry i holds the version of _bodyMethods[i]; checkChanged passes both arrays together to
   * decide whether body methods were modified.
   */
  private final byte[][]         _bodyMethodsVersions;
  private final IModelMethod[]      _bodilessMethods;
  private final MethodCallsData  _methodCallsData;

  CoverageInformation(String sLanguage, int languageVersion, IModelMethod[] bodyMethods, byte[][] bodyMethodsVersions, IModelMethod[] bodilessMethods,
                      MethodCallsData methodCallsData) {
    _sLanguage = sLanguage;
    _languageVersion = languageVersion;
    _bodyMethods = bodyMethods;
    _bodyMethodsVersions = bodyMethodsVersions;
    _bodilessMethods = bodilessMethods;
    _methodCallsData = methodCallsData;
  }
  
  public String getCfgLanguage() {
    return _sLanguage;
  }
  
  public int getCfgLanguageVersion() {
    return _languageVersion;
  }
  
  public IModelMethod[] getBodyMethods() {
    return _bodyMethods;
  }

  public byte[][] getBodyMethodsVersions() {
    return _bodyMethodsVersions;
  }

  public IModelMethod[] getBodilessMethods() {
    return _bodilessMethods;
  }

  public MethodCallsData getMethodCallsData() {
    return _methodCallsData;
  }

}
