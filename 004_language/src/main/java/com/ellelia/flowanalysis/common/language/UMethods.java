package com.ellelia.flowanalysis.common.language;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.common.util.text.UString;

/**
 * Static lookup of methods that match a given method descriptor by name, constness and parameter
 * types.
 */
public final class UMethods {

  //////////////////////////////////////////////////////////////////////
  // Private constructors

  private UMethods() {
  }

  //////////////////////////////////////////////////////////////////////
  // Static methods

  public static <T> T findAmongSupertypes(IModelType type, MethodDescriptorComparator method,
      AbstractMethodMatcher<T> matcher) {
    // Classes are searched before interfaces, so a matching class method wins over an interface
    // method.
    IModelType[] aTypes = type.getAllSupertypes();
    // searching in classes ...
    T result = findInTypes(method, matcher, aTypes, true);
    if (result != null) {
      return result;
    }
    // searching in interfaces ...
    result = findInTypes(method, matcher, aTypes, false);
    if (result != null) {
      return result;
    }

    //search in Object, in Java interface is not implicitly a subtype of Object, but there any method searched for in interface
    //can be found in Object.
    if (UFlags.isInterface(type.getFlags())) {
      IModelType rootType = type.getProject().getRootType();
      if (rootType != null) {
        result = findInType(method, rootType, matcher);
        return result;
      }
    }

    return null;
  }

  /**
   * Returns the first similar method in the type itself, then in its supertypes; throws instead of
   * returning null when none is found.
   */
  public static IModelMethod findSimilarMethod(IModelType type, MethodDescriptorComparator method)
      throws LanguageModelException {
    IModelType declaringType = method.getDeclaringType();
    // The assignability check is skipped for a method with an empty name.
    if (method.getName().length() != 0 && !declaringType.isAssignableFrom(type)) {
      throw new LanguageModelException("Can't find similar method for"
          + IStringConstants.LINE_SEPARATOR + method.getName() + " and type " + type.getName()
          + ". Type isn't assignable to method's declaring type.");
    }
    IModelMethod result = findInType(method, type, _DEFAULT_SIMILAR_METHOD_MATCHER);
    if (result != null) {
      return result;
    }
    result = UMethods.findAmongSupertypes(type, method, _DEFAULT_SIMILAR_METHOD_MATCHER);
    if (result != null) {
      return result;
    }

    throw new LanguageModelException(UFormat.format("Cannot find similar method for: {0}({1}) in type: {2}",
        new Object[] { method.getName(), UString.concatenate(UModelMethod.toParameterGeneralTypeNames(method
            .getParameterGeneralTypes()), ","), type.getFullyQualifiedName() }));
  }

  /**
   * Destructors always match each other, and two empty names always match, before names, constness
   * and parameters are compared.
   */
  public static boolean isSimilar(MethodDescriptorComparator method, MethodDescriptorComparator candidate) {
    if (UFlags.isDestructor(method.getFlags()) && UFlags.isDestructor(candidate.getFlags())) {
      return true; //both are destructors - any to similar because probably one has model and the other not.
    }

    if (method.getName().length() == 0 && candidate.getName().length() == 0) {
      return true; //anonymous methods with type set to java.lang.Object will have both name set to "".
    }

    if (!sameNames(method, candidate))
      return false;
    // Methods that differ only in const do not match.
    if (UFlags.isConst(method.getFlags()) != UFlags.isConst(candidate.getFlags()))
      return false;

    IModelGeneralType[] paramTypes1 = method.getParameterGeneralTypes();
    int params1Length = paramTypes1.length;
    IModelGeneralType[] paramTypes2 = candidate.getParameterGeneralTypes();
    if (params1Length != paramTypes2.length) {
      return false;
    }

    for (int i = 0; i < params1Length; i++) {
      if (!sameParameters(paramTypes1[i], paramTypes2[i]))
        return false;
    }

    return true;
  }

  /**
   * True with no bounds; with one bound, true only when that bound equals java.lang.Object. Any
   * other case is false.
   */
  private static boolean compareWithTypeParam(IModelTypeParameter typeParameter, IModelGeneralType type) {
    if ((type == null) || (typeParameter == null)) {
      return false;
    }
    IModelGeneralType[] aBounds = typeParameter.getBounds();
    // if there's no bound then it's extends java.lang.Object by default so compare true
    if (aBounds.length == 0) {
      return true;
    }
    if (aBounds.length == 1) {
      // the type parameter may have no project
      IModelProject project = typeParameter.getProject();
      if (null != project) {
        return aBounds[0].equals(project.findGeneralType("java.lang.Object"));
      }
    }
    // TODO
    // detailed case: 
    // T1 extends A & C -> compare with T2 extends A & C | D
    // should be double and more detailed compare since B extends C and C extends A -> So we should have A!      
    return false;
  }

  /**
   * True with no bounds, or when any bound's simple type is assignable from the given type.
   */
  private static boolean compareWithTypeParam(IModelTypeParameter typeParameter, IModelType type) {
    if ((type == null) || (typeParameter == null)) {
      return false;
    }
    IModelGeneralType[] aBounds = typeParameter.getBounds();
    // if there's no bound then it's extends java.lang.Object by default so compare true
    if (aBounds.length == 0) {
      return true;
    }
    for (int i = 0; i < aBounds.length; i++) {
      IModelType bound = aBounds[i].getSimpleType();
      if ((bound != null) && (bound.isAssignableFrom(type))) {
        return true;
      }
    }
    // TODO
    // detailed case: 
    // T1 extends A & C -> compare with T2 extends A & C | D
    // shoudle double and more detailed compare since B extends C and C extends A -> So we should have A!
    return false;
  }

  private static <T> T findInType(MethodDescriptorComparator originalMethod, IModelType type,
      AbstractMethodMatcher<T> methodMatcher) {
    IModelMethod[] aMethods = type.getMethods();
    for (int i = 0; i < aMethods.length; i++) {
      IModelMethod comparedMethod = aMethods[i];
      // The descriptor is built before the null check below.
      MethodDescriptorComparator comparedMethodDescriptor = new MethodDescriptorComparator(comparedMethod);
      if (comparedMethod != null) {
        if (isSimilar(originalMethod, comparedMethodDescriptor)) {
          return methodMatcher.getAssociatedObject(aMethods[i], type);
        }
      }
    }
    return null;
  }

  private static <T> T findInTypes(MethodDescriptorComparator originalMethod, AbstractMethodMatcher<T> methodMatcher,
      IModelType[] aTypes, boolean bMatchClasses) {
    for (int i = 0; i < aTypes.length; i++) {
      // Skips interfaces when matching classes and skips classes when matching interfaces.
      if (UFlags.isInterface(aTypes[i].getFlags()) == bMatchClasses) {
        continue;
      }
      T result = findInType(originalMethod, aTypes[i], methodMatcher);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * Unequal names still match when one side is declared in an interface and the other in a class
   * whose method name is the interface's fully qualified name plus "." plus that name.
   */
  private static boolean sameNames(MethodDescriptorComparator method1, MethodDescriptorComparator method2) {
    String sMethodName1 = method1.getName();
    String sMethodName2 = method2.getName();

    if (sMethodName1.equals(sMethodName2)) {
      return true;
    }

    IModelType type1 = method1.getDeclaringType();

    IModelType type2 = method2.getDeclaringType();
    // Names from the same declaring type, or with an unknown declaring type, must be equal.
    if (type1 == null || type2 == null || type1.equals(type2)) {
      return false;
    }

    boolean bIsInterface1 = UFlags.isInterface(type1.getFlags());
    boolean bIsInterface2 = UFlags.isInterface(type2.getFlags());

    if (bIsInterface1 == true) {
      if (bIsInterface2 == false) {
        // Possiblity that method1 refers to the method defined in interface type1 and implemented in class type2.
        sMethodName1 = type1.getFullyQualifiedName() + '.' + sMethodName1;
        // Now calculated method names should match.
        return sMethodName1.equals(sMethodName2);
      }
    } else {
      if (bIsInterface2 == true) {
        // Possiblity that method2 refers to the method defined in interface type2 and implemented in class type1.
        sMethodName2 = type2.getFullyQualifiedName() + '.' + sMethodName2;
        // Now calculated method names should match.
        return sMethodName1.equals(sMethodName2);
      }
    }

    return false;
  }

  /**
   * A type parameter matched against an array or a primitive is compared by its bounds. Arrays
   * must have the same number of dimensions and are then compared by element type. Typedefs are
   * removed before the rest of the comparison.
   */
  public static boolean sameParameters(IModelGeneralType type, IModelGeneralType type2) {
    boolean bTypeParam1 = type.isTypeParameter();
    boolean bTypeParam2 = type2.isTypeParameter();
    if (type.isArray() && bTypeParam2) {
      return compareWithTypeParam(type2.getTypeParameter(), type);
    }

    if (type2.isArray() && bTypeParam1) {
      return compareWithTypeParam(type.getTypeParameter(), type2);
    }

    // In case where both type and type2 are arrays compare dimensions and get component type
    if (type.isArray()) {
      // Only type is checked for being an array; type2 must then have dimensions as well.
      if (type.getDimensions().length != type2.getDimensions().length) {
        return false;
      }
      type = type.getElementType();
      type2 = type2.getElementType();
    }

    // Get non-typedefed types
    type = UModelGeneralType.stripTypedefs(type);
    type2 = UModelGeneralType.stripTypedefs(type2);

    bTypeParam1 = type.isTypeParameter();
    bTypeParam2 = type2.isTypeParameter();
    if (type.isPrimitive() && bTypeParam2) {
      return compareWithTypeParam(type2.getTypeParameter(), type);
    }

    if (type2.isPrimitive() && bTypeParam1) {
      return compareWithTypeParam(type.getTypeParameter(), type2);
    }

    // When neither side is a type parameter, or the first is primitive, the types must be
    // equivalent.
    if (type.isPrimitive() || (bTypeParam1 == false && type2.isTypeParameter() == false)) {
      return UModelGeneralType.areTypesEquivalent(type, type2);
    }

    // T1, T2 with bounds -> T1 extends Ival extends MyItf
    if (bTypeParam1) {
      if (type2.isTypeParameter()) {
        // if they have same name then we assume it's same type parameter
        return type.getName().equals(type2.getName()); //checking for bounds does not work as of now
      }
      return compareWithTypeParam(type.getTypeParameter(), type2.getSimpleType());
    } else {
      return compareWithTypeParam(type2.getTypeParameter(), type.getSimpleType());
    }
  }

  /**
   * Returns the matched method itself as the found object.
   */
  private static final AbstractMethodMatcher<IModelMethod> _DEFAULT_SIMILAR_METHOD_MATCHER = new AbstractMethodMatcher<IModelMethod>() {
    @Override
    public IModelMethod getMaskedAssociatedObject(IModelMethod method, IModelType modelType) {
      return method;
    }
  };

  /**
   * Static methods and constructors are both treated as non-instance.
   */
  public static boolean isNonInstance(IModelMethod method) {
    return UFlags.isStatic(method.getFlags()) || method.isConstructor();
  }

  public static String getRepositoryIdentifier(IModelMethod method) {
    return method.getIdentifier();
  }
}
