/*
 * Static helpers that answer type questions about model general types across C/C++ and .NET
 * dialects: array sizes and dimensions, assignability, catch matching, qualifier and typedef
 * stripping, and numeric classification. Most queries first normalise their input with
 * stripRefAndConst, stripTypedefs or stripTypedefsVolatileConstAndAtomic, then branch on the
 * primitive, simple, array and pointer flags of the type. Assignability and catch matching recurse
 * through array components and pointer targets. Equivalence is delegated to the language dialect.
 * The class holds no mutable state; its only fields are constant name sets, a comparator and a
 * compiled pattern.
 */
package com.ellelia.flowanalysis.common.language;

import com.ellelia.flowanalysis.common.language.models.IFakeModelElement;
import com.ellelia.flowanalysis.common.language.models.ModelGeneralType;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Implements language dependent utilities for model general types.
 */
public class UModelGeneralType {

  /**
   * Private so the class is used only through its static methods.
   */
  private UModelGeneralType() {
  }
  
  /**
   * Rescales an element count when an array is viewed with a different component type, keeping the
   * total byte size: 10 elements of size 4 viewed as size 2 give 10*4/2 = 20. The result is -1
   * when the size is unknown. The product is computed in long and then cast, and integer division
   * truncates, so 3 elements of size 2 viewed as size 4 give 1.
   */
  public static int convertArrayDimension(int originalDimension, IModelGeneralType originalComponentType, IModelGeneralType targetComponentType) {
    if (originalDimension == -1) {
      return -1;
    }
    
    long targetSize = UModelGeneralType.getArrayComponentSize(targetComponentType);
    long originalSize = UModelGeneralType.getArrayComponentSize(originalComponentType);
    
    // Equal sizes keep the dimension without dividing, and this also covers the case where both
    // sizes are -1.
    if (targetSize == originalSize) {
      return originalDimension;
    }
    
    if (targetSize == -1) {
      return -1;
    }
    
    if (originalSize == -1) {
      return -1;
    }
    
    return (int)(originalDimension * originalSize / targetSize);
  }
  
  /**
   * Returns general type of element of array
   */
  public static IModelGeneralType getArrayElementType(IModelGeneralType arrayType) {
    // A by-ref array is unwrapped first so that the reference's target array supplies the
    // component.
    if (arrayType.isByRef()) {
      arrayType = arrayType.getElementType();
    }
    
    return arrayType.isArray() ? arrayType.getComponentType() : arrayType.getElementType();
  }
  
  /**
   * Returns array type of arrayComponentType with size
   */
  public static IModelGeneralType getArrayType(IModelGeneralType arrayComponentType, int size) {
    // No void array is built; a void component yields a void pointer type instead.
    if (arrayComponentType.isVoid()) {
      return arrayComponentType.getPointerType();
    }
    return arrayComponentType.getArrayType(new int[] {size});
  }
  
  /**
   * -1 is the size used to mean unknown, and convertArrayDimension passes it straight through.
   */
  public static IModelGeneralType getArrayTypeOfUnknownSize(IModelGeneralType arrayComponentType) {
    return getArrayType(arrayComponentType, -1);
  }
  
  /**
   * Gets simple type of model general type. If type is not simple, returns null.
   */
  public static IModelType getSimpleType(IModelGeneralType type) {
    // Non-simple types return null without logging; only a simple type with no simple model type
    // is reported as a warning.
    if (!type.isSimple()) {
      return null;
    }
    IModelType simpleType = type.getSimpleType();
    if (simpleType == null) {
      Logger.INSTANCE.warn("Got null simple type from general type: " + type.getName() + IStringConstants.LINE_SEPARATOR //$NON-NLS-1$
          + "\ttype class: " + type.getClass()); //$NON-NLS-1$
    }
    return simpleType;
  }

  /**
   * Gets simple type of pointer's target. If type is not pointer, returns it's simple type.
   * If type is not simple and can't be dereferenced, returns null.
   */
  public static IModelType getTargetSimpleType(IModelGeneralType type) {
    // Only one level of pointer or reference is followed, and a target that is itself a reference
    // gives null.
    if (isPointerOrByRef(type)) {
      IModelGeneralType elementType = type.getElementType();
      if (elementType == null || elementType.isReference()) {
        return null;
      }
      return elementType.getSimpleType();
    }
    return type.getSimpleType();
  }

  /**
   * @see IModelType#isAssignableFrom(IModelType)
   */
  public static boolean isAssignableFrom(IModelGeneralType lhsType, IModelGeneralType rhsType) {
    // The checks run in a fixed order. Two primitives use the boolean rule. A primitive that is
    // not simple on either side fails. Two simple types use IModelType assignability. A wildcard
    // or type parameter on the left accepts anything. Arrays match only arrays. A type parameter
    // on the right is accepted, and pointers or references match only each other.
    boolean bLhsIsPrimitive = lhsType.isPrimitive();
    boolean bRhsIsPrimitive = rhsType.isPrimitive();

    if (bLhsIsPrimitive && bRhsIsPrimitive) {
      return isAssignableFromPrimitive(lhsType, rhsType);
    } else if ((bLhsIsPrimitive && !lhsType.isSimple()) || (bRhsIsPrimitive && !rhsType.isSimple())) {
      return false;
    }

    IModelType lhsSimpleType = lhsType.getSimpleType();
    IModelType rhsSimpleType = rhsType.getSimpleType();
    if (lhsSimpleType != null && rhsSimpleType != null) {
      return lhsSimpleType.isAssignableFrom(rhsSimpleType);
    } else if (lhsType.isWildcard() || lhsType.isTypeParameter()) {
      return true;
    }

    boolean bRhsIsArray = rhsType.isArray();
    if (lhsType.isArray()) {
      if (bRhsIsArray) {
        return isAssignableFromArray(lhsType, rhsType);
      }
      return false;
    } else if (bRhsIsArray) {
      return false;
    }
    
    if (rhsType.isTypeParameter()) {
      // type parameters are assumed to be assignable
      return true;
    }
    
    // Reaching this branch with neither side simple, neither an array and neither a type parameter
    // leaves only the pointer and reference shapes. Exactly one side simple fails at once.
    if (lhsSimpleType == null && rhsSimpleType == null) {
      // pointers case
      boolean bLhsIsPointer = isPointerOrByRef(rhsType);
      if (isPointerOrByRef(lhsType)) {
        return bLhsIsPointer;
      } else if (bLhsIsPointer) {
        return false;
      }
    } else {
      return false;
    }

    // Reached only when neither side is a pointer or by-ref and the shapes above did not match.
    // This case is logged and treated as not assignable.
    Logger.INSTANCE.error(
        "UModelGeneralType.isAssignableFrom(): Unexpected type received" + //$NON-NLS-1$
        IStringConstants.LINE_SEPARATOR + "LHS type: " + lhsType.getName() + //$NON-NLS-1$
        IStringConstants.LINE_SEPARATOR + "RHS type: " + rhsType.getName()); //$NON-NLS-1$
    return false;
  }
  
  /**
   * Returns <code>true</code> if given array of <code>caughtTypes</code> contains type that catches
   * <code>thrownType</code>.
   * @see {@link
   * UModelGeneralType#isCaught(IModelGeneralType, IModelGeneralType)}
   */
  public static boolean isCaught(IModelGeneralType[] caughtTypes, IModelGeneralType thrownType) {
    // An empty array of caught types catches nothing.
    for (IModelGeneralType caughtType : caughtTypes) {
      if (isCaught(caughtType, thrownType)) {
        return true;
      }
    }
    return false;
  }
  
  public static IModelGeneralType stripRefAndConst(IModelGeneralType type) {
    if (type.isByRef()) {
      type = type.getElementType();
    }

    // A non-null non-const type means the type was const-qualified, so one const layer is removed.
    if (type.getNonConstType() != null) {
      type = type.getNonConstType();
    }
    return type;
  }
  
  /**
   * Returns <code>true</code> if <code>thrownType</code> is same type or is derived type of
   * <code>caughtType</code> which is in catch block.
   */
  public static boolean isCaught(IModelGeneralType caughtType, IModelGeneralType thrownType) {
    // Catch matching ignores a top-level reference and const, so a catch of const E& is compared
    // as E.
    caughtType = stripRefAndConst(caughtType);
    thrownType = stripRefAndConst(thrownType);

    // The fake std::bad_cast element has no usable hierarchy, so it is matched by name against
    // itself and std::exception.
    if ((thrownType instanceof IFakeModelElement) && "std::bad_cast".equals(thrownType.getName())) {
      return "std::bad_cast".equals(caughtType.getName())
             || "std::exception".equals(caughtType.getName());
    }

    boolean bIsCaughtPrimitive = caughtType.isPrimitive();
    boolean bIsThrownPrimitive = thrownType.isPrimitive();

    if (bIsCaughtPrimitive && bIsThrownPrimitive) {
      // Primitive catches require an exact type match; no conversion is considered, unlike
      // isAssignableFrom.
      return caughtType.equals(thrownType);
      
    } else if ((bIsCaughtPrimitive && !caughtType.isSimple())
               || (bIsThrownPrimitive && !thrownType.isSimple())) {
      return false;
    }

    boolean bIsCaughtSimple = caughtType.isSimple();
    boolean bIsThrownSimple = thrownType.isSimple();

    if (bIsCaughtSimple && bIsThrownSimple) {
      // For class types, a thrown derived type is caught by its base through simple-type
      // assignability.
      return caughtType.getSimpleType().isAssignableFrom(thrownType.getSimpleType());

    } else if (caughtType.isWildcard() || caughtType.isTypeParameter()) {
      return true;

    } else if (thrownType.isTypeParameter()) {
      // A thrown type parameter is never caught unless the catch side was a wildcard or type
      // parameter, which the branch above already tested.
      return false;

    } else if (!bIsCaughtSimple && !bIsThrownSimple) {
      boolean bIsCaughtArray = caughtType.isArray();
      boolean bIsThrownArray = thrownType.isArray();
      if (bIsCaughtArray && bIsThrownArray) {
        // Arrays are caught only if every dimension matches exactly, including the number of
        // dimensions. The component types are then matched recursively.
        int[] aCaughtDimensions = caughtType.getDimensions();
        int[] aThrownDimensions = thrownType.getDimensions();
        if (aCaughtDimensions.length != aThrownDimensions.length) {
          return false;
        }
        for (int i = 0; i < aCaughtDimensions.length; i++) {
          if (aCaughtDimensions[i] != aThrownDimensions[i]) {
            return false;
          }
        }
        return isCaught(caughtType.getComponentType(), thrownType.getComponentType());

      } else if (!bIsCaughtArray && !bIsThrownArray) {
        boolean bIsCaughtPointer = caughtType.isPointer();
        boolean bIsThrownPointer = thrownType.isPointer();
        if (bIsCaughtPointer && bIsThrownPointer) {
          // getNonConstType is non-null only for const targets. A thrown pointer to const is
          // therefore not caught by a pointer to non-const, while the reverse is allowed before
          // the element types are compared recursively.
          IModelGeneralType caughtElementType = caughtType.getElementType().getNonConstType();
          IModelGeneralType thrownElementType = thrownType.getElementType().getNonConstType();
          if (thrownElementType != null && caughtElementType == null) {
            return false;
          }
          return isCaught(caughtType.getElementType(), thrownType.getElementType());

        } else if (bIsCaughtPointer || bIsThrownPointer) {
          return false;
        }

        Logger.INSTANCE.error(
            "UModelGeneralType.isCaught(): Unexpected type received" + //$NON-NLS-1$
            IStringConstants.LINE_SEPARATOR + "LHS type: " + caughtType.getName() + //$NON-NLS-1$
            IStringConstants.LINE_SEPARATOR + "RHS type: " + thrownType.getName()); //$NON-NLS-1$
        return false;
      }
    }

    // A simple type paired with a non-simple one ends here as not caught, and so does an array
    // paired with a non-array.
    return false;
  }
  
  /**
   * After qualifiers and typedefs are removed, the cast counts as redundant only when both sides
   * are the same object, or when both are pointers or references to simple types and the target is
   * assignable from the source.
   */
  public static boolean isCastRedundant(IModelGeneralType to, IModelGeneralType from) {
    to = stripTypedefsVolatileConstAndAtomic(to);
    from = stripTypedefsVolatileConstAndAtomic(from);
    if (to == from) {
      return true;
    }
    else if (isPointerOrByRef(to) && isPointerOrByRef(from) && to.getElementType().isSimple() && from.getElementType().isSimple()) {
      return isAssignableFrom(to, from);
    }
    return false;
  }
  
  public static boolean isTemplated(IModelGeneralType type) {
    IModelGeneralType[] aTypeArguments = type.getTypeArguments();
    // A null argument array and an empty one both mean the type is not templated.
    return aTypeArguments != null && aTypeArguments.length > 0;
  }
  
  public static boolean isArrayOrPointerOrByRef(IModelGeneralType type) {
    return type.isArray() || isPointerOrByRef(type);
  }

  public static boolean isPointerOrByRef(final IModelGeneralType type) {
    return type.isPointer() || type.isByRef();
  }

  public static boolean isPointerToConstant(IModelGeneralType type) {
    if (isPointerOrByRef(type)) {
      // This checks whether the pointed-to or referenced type is const, not whether the pointer
      // itself is.
      return isConst(type.getElementType());
    }
    return false;
  }
  
  public static boolean isUnsigned(IModelGeneralType type) {
    // The primitive test runs on the unstripped type, and the stripped type then answers through
    // its own flag or, failing that, through the name set below.
    if (!type.isPrimitive()) {
      return false;
    }
    IModelGeneralType primitive = stripTypedefsVolatileConstAndAtomic(type);
    if (primitive instanceof PrimitiveGeneralType) {
      return ((PrimitiveGeneralType)primitive).isUnsigned();
    }
    return _UNSIGNED_TYPE_NAMES.contains(primitive.getName());
  }
  
  /**
   * Utility method shortening call to {@link IModelGeneralType#getNonConstType()}
   */
  public static boolean isConst(IModelGeneralType type) {
    // The dialect returns a non-const type only for const-qualified types.
    return type.getNonConstType() != null;
  }

  public static boolean isVolatile(IModelGeneralType type) {
    return type.getNonVolatileType() != null;
  }
  
  /**
   * A null type is not atomic. An array is atomic when its component is, at any depth.
   */
  public static boolean isAtomic(IModelGeneralType type) {
    if (type == null) {
      return false;
    }
    else if (type.isArray()) {
      return isAtomic(type.getComponentType());
    }
    // A type is atomic if it carries an atomic qualifier or is the simple std atomic class,
    // recognised by its fully qualified name.
    return type.getNonAtomicType() != null || (type.isSimple() && _ATOMIC_TYPE_PATTERN.matcher(type.getSimpleType().getFullyQualifiedName()).matches());
  }
  
  /**
   * @return <code>true</code> if any field of the type is atomic or (recursively) contains an atomic field
   */
  public static boolean containsAtomicField(IModelGeneralType type) {
    // fields only exist in simple types
    IModelType simpleType = type.getSimpleType();
    if (simpleType == null) {
      return false;
    }
    // check if field or any of its descendant fields are atomic
    IModelField[] fields = simpleType.getFields();
    for (IModelField field : fields) {
      IModelGeneralType fieldType = field.getGeneralType();
      // Each field is checked for being atomic itself, then its own fields are searched
      // depth-first; the first hit stops the search.
      if (isAtomic(fieldType) || containsAtomicField(fieldType)) {
        return true;
      }
    }
    return false;
  }
  
  public static boolean isMultidimensionalArray(IModelGeneralType type) {
    // The outer component is inspected, so int[2][3] is multidimensional and int[2] is not.
    return type.isArray() && type.getComponentType().isArray();
  }
  
  public static IModelGeneralType stripConst(IModelGeneralType type) {
    IModelGeneralType nonConstType = type.getNonConstType();
    return nonConstType == null ? type : nonConstType; 
  }

  /**
   * Follows the typedef chain until the base is null and returns the last type, so a typedef A of
   * a typedef B of int yields int.
   */
  public static IModelGeneralType stripTypedefs(IModelGeneralType type) {
    IModelGeneralType result;
    do {
      result = type;
      type = type.getTypedefBaseType();
    } while (type != null);
    return result;
  }

  public static IModelGeneralType stripTypedefsVolatileConstAndAtomic(IModelGeneralType type) {
    IModelGeneralType result = type;
    // A full pass removes typedefs, then const, volatile and atomic layers, re-stripping typedefs
    // after each. It repeats until a pass changes nothing, because removing one layer can expose a
    // typedef or qualifier that an earlier loop already passed.
    do {
      type = result;
      result = stripTypedefs(type);
      for (IModelGeneralType nonConstType = result.getNonConstType(); nonConstType != null; nonConstType = result.getNonConstType()) {
        result = stripTypedefs(nonConstType);
      }
      for (IModelGeneralType nonVolatileType = result.getNonVolatileType(); nonVolatileType != null; nonVolatileType = result.getNonVolatileType()) {
        result = stripTypedefs(nonVolatileType);
      }
      for (IModelGeneralType nonAtomicType = result.getNonAtomicType(); nonAtomicType != null; nonAtomicType = result.getNonAtomicType()) {
        result = stripTypedefs(nonAtomicType);
      }
    } while (!result.equals(type));
    return result;
  }

  public static boolean isBoolean(IModelGeneralType type) {
    // Only typedefs are removed here, so a const bool is compared with its const wrapper and does
    // not equal the dialect's primitive boolean.
    return stripTypedefs(type).equals(type.getLanguageDialect().getPrimitiveBoolean());
  }

  public static boolean isFloatingPointType(IModelGeneralType type) {
    if (type == null) {
      return false;
    }
    type = stripTypedefsVolatileConstAndAtomic(type);
    String typeName = type.getName();
    // Besides the listed names, any type name containing "__fixed" counts as floating point.
    return _FLOAT_TYPE_NAMES.contains(typeName) || typeName.contains("__fixed"); //$NON-NLS-1$
  }

  public static boolean isIntegerType(IModelGeneralType type) {
    if (type == null) {
      return false;
    }
    type = stripTypedefsVolatileConstAndAtomic(type);
    // Integer means any primitive other than void, boolean or floating point, so char types count
    // as integers here.
    return type.isPrimitive() && !type.isVoid()
           && !isBoolean(type)
           && !isFloatingPointType(type);
  }

  public static IModelGeneralType[] toGeneralTypeArray(Collection<? extends IModelGeneralType> generalTypes) {
    if (generalTypes == null || generalTypes.isEmpty()) {
      // Null and empty collections both return the shared EMPTY array instead of a new one.
      return IModelGeneralType.EMPTY;
    }
    return generalTypes.toArray(new IModelGeneralType[generalTypes.size()]);
  }
  
  /**
   * Returns bytes per element. For an array component the inner size is multiplied by the last
   * dimension: int[3] with a 4-byte int gives 12. Void and zero-size types count as 1 byte.
   */
  public static long getArrayComponentSize(IModelGeneralType componentType) {
    if (componentType.isArray()) {
      int[] dimensions = componentType.getDimensions();
      long componentSize = getArrayComponentSize(componentType.getComponentType());
      return componentSize * dimensions[dimensions.length - 1];
    }
    
    int typeSize = componentType.getSize();
    if (componentType.isVoid() || typeSize == 0) {
      return 1;
    }
    return typeSize;
  }
  
  public static IModelGeneralType getElementType(IModelGeneralType type) {
    // Only arrays are unwrapped; pointers and references are returned unchanged.
    if (type.isArray()) {
      return type.getElementType();
    }
    return type;
  }

  public static String[] getTypesNames(IModelGeneralType[] aTypes){
    String[] asResult = new String[aTypes.length];
    for (int i = 0; i < aTypes.length; i++) {
      asResult[i] = getName(aTypes[i]);
    }
    return asResult;
  }

  public static String getName(IModelGeneralType generalType) {
    // A null type is rendered as an empty name, so the result array of getTypesNames has an entry
    // for every input.
    if (generalType == null) {
      return ""; //$NON-NLS-1$
    }
    if (generalType.isArray()) {
      // Each array level appends "[]" to the element's name, and simple types use their model
      // type's short name.
      return getName(generalType.getElementType()) + "[]"; //$NON-NLS-1$
    }
    IModelType simpleType = getSimpleType(generalType);
    if(simpleType != null) {
      return simpleType.getName();
    }
    return generalType.getName();
  }
  
  private static boolean isAssignableFromArray(IModelGeneralType lhsArrayType, IModelGeneralType rhsArrayType) {
    // A left-hand type named System.Array accepts every array; otherwise the component types are
    // compared through isAssignableFrom, which recurses for nested arrays.
    if ("System.Array".equals(lhsArrayType.getName())) { //$NON-NLS-1$
      return true;
    }
    IModelGeneralType lhsComponentType = lhsArrayType.getComponentType();
    IModelGeneralType rhsComponentType = rhsArrayType.getComponentType();
    return isAssignableFrom(lhsComponentType, rhsComponentType);
  }

  public static boolean isArrayTypeAssignableToNonArrayType(IModelGeneralType type) {
    // Applies only to the dotnet dialect, where a simple type accepts arrays if it is assignable
    // from System.Array as found in the type's project. A missing project or type gives false.
    if ("dotnet".equals(type.getLanguageDialect().getId()) && type.isSimple()) { //$NON-NLS-1$
      IModelProject project = type.getProject();
      if (project == null) {
        return false;
      }
      IModelType arrayType = project.findType("System.Array"); //$NON-NLS-1$
      if (arrayType == null) {
        return false;
      }
      return type.getSimpleType().isAssignableFrom(arrayType);
    }
    return false;
  }
  
  private static boolean isAssignableFromPrimitive(IModelGeneralType lhsPrimitiveType, IModelGeneralType rhsPrimitiveType) {
    // Among primitives, only a boolean target restricts the source: int from boolean is allowed,
    // boolean from int is not.
    return !isBoolean(lhsPrimitiveType) || isBoolean(rhsPrimitiveType);
  }
  
  /**
   * Declared after the methods; static initialisation still runs before any method can be called.
   */
  private static final Set<String> _FLOAT_TYPE_NAMES = new HashSet<String>(Arrays.asList("float", "double", "long double", "System.Single", "System.Double")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
  /**
   * Names matched by isUnsigned when the stripped primitive is not a PrimitiveGeneralType.
   */
  private static final Set<String> _UNSIGNED_TYPE_NAMES = new HashSet<String>(Arrays.asList("char", "System.Byte", "System.Char", "System.UInt16", "System.UInt32", "System.UInt64")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
  /**
   * This is a raw comparator, so non-IModelGeneralType arguments throw ClassCastException. It
   * orders by plain String.compareTo on the names, and the equals check only short-cuts the equal
   * case.
   */
  public final static Comparator NAME_BASED_COMPARATOR = new Comparator() {
      @Override
      public int compare(final Object type1, final Object type2) {
        final String sTypeName1 = ((IModelGeneralType)type1).getName();
        final String sTypeName2 = ((IModelGeneralType)type2).getName();
        if(sTypeName1.equals(sTypeName2)) {
          return 0;
        }
        return sTypeName1.compareTo(sTypeName2);
      }
    };

  public static void dumpAsList(StringBuilder sb, IModelGeneralType[] aTypes) {
    // The types are written comma-separated with no spaces. An empty array appends nothing.
    if (aTypes.length > 0) {
      sb.append(aTypes[0].toString());
    }
    for(int i = 1; i < aTypes.length; i++){
      sb.append(","); //$NON-NLS-1$
      sb.append(aTypes[i].toString());
    }
  }

  /**
   * Returns the element type of this type at the base of the array
   * <code>[][]</code> or
   * <code>**</code> notations.
   * <p>
   * Example:
   * <ul>
   * <li>if the type is
   * <code>int[2][][]</code>then the root element type is
   * <code>int</code></li>
   * <li>if the type is
   * <code>int**[10]</code>then the root element type is
   * <code>int</code></li>
   * </ul>
   * </p>
   * <p>
   * @return the non-array element type. The returned type will not be an
   * array type.
   */
  public static IModelGeneralType getRootElementType(IModelGeneralType type) {
    // Arrays, pointers and references are peeled in any mix before the remaining type's qualifiers
    // and typedefs are removed.
    while (isArrayOrPointerOrByRef(type)) {
      type = type.getElementType();
    }
    return stripTypedefsVolatileConstAndAtomic(type);
  }

  /**
   * Returns array's number of dimensions.
   * <p>
   * Example:
   * <ul>
   * <li>if the type is
   * <code>int[2][][]</code>then the dimension is 3</li>
   * </ul>
   * </p>
   * <p>
   * @return the number of array dimensions, 0 if the type is not an array
   */
  public static int getNumberOfDimensionsInArray(IModelGeneralType type) {
    int result = 0;
    // Counts nested array levels through component types; a pointer stops the count.
    while (type.isArray()) {
      type = type.getComponentType();
      result++;
    }
    return result;
  }
  
  
  /**
   * determine if the two types are equal
   *
   * @param self
   * @param other
   * @return true if they are both null or they are binaryEqual
   */
  public static boolean binaryEqualTypes(IModelGeneralType self, IModelGeneralType other) {
    // Two nulls are equal and one null is not. Otherwise equality is decided by
    // areTypesEquivalent.
    return (self == null && other == null) || (self != null && other != null && areTypesEquivalent(self, other));
  }
  
  /**
   * 
   * @param generalType
   * @param modelType
   * @return true if the model type of the given IModelGeneralType is the "same" as the IModelType
   */
  public static boolean isModelTypeOfModelGeneralType(IModelGeneralType generalType, IModelType modelType) {
    IModelType modelTypeFromGeneralType = generalType.getSimpleType();
    // A null model type, or a general type with no simple type, gives false rather than throwing.
    if (modelTypeFromGeneralType != null && modelType != null) {
      return modelType.equals(modelTypeFromGeneralType);
    }
    return false;
  }
  
  /**
   * determine if the two types are equal
   *
   * @param self
   * @param other
   * @return true if they are both null or they are binaryEqual
   */
  public static boolean binaryEqualTypes(IModelType self, IModelType other) {
    // Each model type is converted to its general type so that the same dialect comparison is
    // used.
    return (self == null && other == null) || (self != null && other != null && areTypesEquivalent(self.toGeneralType(), other.toGeneralType()));
  }

  /**
   * <p>
   * Returns <code>true</code> if two model general types define the same type.
   * </p>
   * <p>
   * <b>NOTE:</b> This method delegates to the language dialect's
   * <code>areTypesEquivalent(IModelGeneralType, IModelGeneralType)</code>
   * </p>
   */
  public static boolean areTypesEquivalent(IModelGeneralType type1, IModelGeneralType type2) {
    // Identity comes first. After that, the dialect of the first operand that is not a
    // ModelGeneralType decides. When both are ModelGeneralType instances but not identical, the
    // result is false.
    if (type1 == type2) {
      return true;
    }
    if (type1 == null || type2 == null) {
      return false;
    }

    if (!(type1 instanceof ModelGeneralType)) {
      return type1.getLanguageDialect().areTypesEquivalent(type1, type2);
    }

    if (!(type2 instanceof ModelGeneralType)) {
      return type2.getLanguageDialect().areTypesEquivalent(type1, type2);
    }

    return false;
  }
  
  /** matches atomics from std library (normal, versioned and __cxx11 namespace forms), e.g.
   * <ul>
   * <li>std::atomic</li>
   * <li>std::__2::atomic</li>
   * <li>std::__cxx11::atomic</li>
   * </ul>
   */
  public static final Pattern _ATOMIC_TYPE_PATTERN = Pattern.compile("std::(__[0-9]*::)?(__cxx11::)?atomic"); //$NON-NLS-1$
}
