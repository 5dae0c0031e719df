/*
 * Holds the parts that identify a method (declaring type, name, flags and parameter types)
 * alongside a second array of original parameter types. Built from a model method, both arrays are
 * the same instance. Built from explicit values, the two arrays may differ. The getters are
 * package-private, so only code in this package reads these values.
 */
package com.ellelia.flowanalysis.common.language;

public class MethodDescriptorComparator {

  final IModelType _declaringType;
  final String _sMethodName;
  long _lFlags;
  IModelGeneralType[] _parameterGeneralTypes;
  IModelGeneralType[] _orginalParameterGeneralTypes;


  public MethodDescriptorComparator( IModelMethod method ) {
    _declaringType = method.getDeclaringType();
    _sMethodName = method.getName();
    _parameterGeneralTypes = method.getParameterGeneralTypes();
    // Both fields refer to the same array, so for a descriptor built from a method the original
    // and current parameter types are identical.
    _orginalParameterGeneralTypes = _parameterGeneralTypes;
    _lFlags = method.getFlags();

  }


  /**
   * Creates instance of MethodDescriptor with modified parameter generic type. This constructor is useful when
   * descriptor with generics is used when comparing to normal descriptors.
   */
  public MethodDescriptorComparator( String sMethodName, IModelType declaringType, long lFlags, IModelGeneralType[] orginalParameterGeneralTypes, IModelGeneralType[] parameterGeneralTypes ) {
    _sMethodName = sMethodName;
    _declaringType = declaringType;
    _lFlags = lFlags;
    _parameterGeneralTypes = parameterGeneralTypes;
    _orginalParameterGeneralTypes = orginalParameterGeneralTypes;
  }


  IModelType getDeclaringType() {
    return _declaringType;
  }


  long getFlags() {
    return _lFlags;
  }


  String getName() {
    return _sMethodName;
  }


  IModelGeneralType[] getOrginalParameterGeneralTypes() {
    return _orginalParameterGeneralTypes;
  }


  IModelGeneralType[] getParameterGeneralTypes() {
    return _parameterGeneralTypes;
  }
}
