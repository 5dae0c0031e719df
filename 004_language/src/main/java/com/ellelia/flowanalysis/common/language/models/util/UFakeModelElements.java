package com.ellelia.flowanalysis.common.language.models.util;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;

/**
 * .NET language model stubs related utilities class.
 */
public class UFakeModelElements {
  private static final String _MODELS_PACKAGE_PREFIX = "models."; //$NON-NLS-1$
  private static final String STUBS_NAMESPACE_PREFIX = "com.ellelia.xtest.flowanalysis.dotnet.models."; //$NON-NLS-1$

  /**
   * Returns the fully qualified name of the given type model.
   *
   * @param type the given type model.
   * @return the fully qualified name
   */
  public static String getFullyQualifiedTypeName(IModelType type) {
    String sName = type.getFullyQualifiedName();
    return removeModelsPrefix(sName);
  }

  /**
   * Returns the name of a general type.
   *
   * @param genType the given general type.
   * @return general type name
   */
  public static String getGeneralTypeName(IModelGeneralType genType) {
    String sName = genType.getName();
    return removeModelsPrefix(sName);
  }

  /**
   * Strips at most one occurrence of each prefix, in order: "models." first, then the stubs
   * namespace, so "models.com.parasoft.xtest.flowanalysis.dotnet.models.Foo" becomes "Foo". A name
   * with neither prefix is returned unchanged.
   */
  private static String removeModelsPrefix(String name) {
    if (name.startsWith(_MODELS_PACKAGE_PREFIX)) {
      name = name.substring(_MODELS_PACKAGE_PREFIX.length());
    }
    // This check runs on the already shortened name, so the stubs prefix is also removed when it
    // follows "models.".
    if (name.startsWith(STUBS_NAMESPACE_PREFIX)) {
      name = name.substring(STUBS_NAMESPACE_PREFIX.length());
    }
    return name;
  }
}
