package com.ellelia.flowanalysis.common.language;

/**
 * Abstract super type representing all types which can be stored in JAVA-like variables/fields/parameters.
 */
public interface IModelGeneralType extends IModelAtom {

  /** Empty general type array */
  public static final IModelGeneralType[] EMPTY = new IModelGeneralType[ 0 ];
  /** Special one dimensional array dimensions size indicating unbounded array size */
  public static final int UNBOUNDED_DIMENSIONAL_SIZE = -1;
  /** Empty array dimensions indicating that type is not array type */
  public static final int[] NO_DIMENSIONS = new int[ 0 ];
  /** Special unbounded array dimensions used for unbounded array detection */
  public static final int[] UNBOUNDED_ONE_DIMENSIONAL_ARRAY = new int[] { UNBOUNDED_DIMENSIONAL_SIZE };

  // isXXX methods

  /**
   * @return True if type is primitive type
   */
  boolean isPrimitive();

  /**
   * @return True if type is an array type
   */
  boolean isArray();

  /**
   * @return True if type is an intersection type
   */
  boolean isIntersectionType();

  /**
   * @return True if type is an simple type
   */
  boolean isSimple();

  /**
   * @return True if type is a type parameter
   */
  boolean isTypeParameter();

  /**
   * @return True if type is a wildcard
   */
  boolean isWildcard();

  /**
   * @return True if type is void type.
   */
  boolean isVoid();

  /**
   * @return The model type of the underlying simple type with type arguments
   *         or not applicable (null) for all other types.
   */
  IModelType getSimpleType();

  /**
   * @return The type parameter or null if no applicable
   */
  IModelTypeParameter getTypeParameter();

  /** @return Element types of a collection type */
  IModelGeneralType[] getTypeArguments();

  /**
   * @return The element type of array or collection type or
   *         not applicable (null) for all other types.
   */
  IModelGeneralType getElementType();

  /**
   * @return The component type of the array type or
   *         not applicable (null) for all other types.
   */
  IModelGeneralType getComponentType();

  /**
   * @param aDimensions array dimensions
   * @return the, possibly multidimensional array type with the given dimensions and this type as the component type
   */
  IModelGeneralType getArrayType( int[] aDimensions );

  /** @return The pointer general type with this as element type */
  IModelGeneralType getPointerType();

  /** @return The byref general type with this as element type */
  IModelGeneralType getByRefType();

  /**
   * @return dimension sizes for array types (an array type returns a copy of the dimensions so it could be safely
   *         modified), length of array indicates array dimension number, for wcf-test if array dimension size is -1
   *         this indicates unbounded dimension. If type is not array type this method returns empty array.
   */
  int[] getDimensions();

  /**
   * @return A concrete language dialect
   */
  ILanguageDialect getLanguageDialect();

  /**
   * @return The project to which this type belongs
   */
  IModelProject getProject();

  /**
   * @return A unique name of the type in this type's project space
   */
  String getName();

  /**
   * @return True if type is a compiler Ref-instance
   */
  boolean isByRef();

  /**
   * @return True if type is a compiler pointer
   */
  boolean isPointer();

  /**
   * @return True if type is a compiler reference
   */
  boolean isReference();

  /**
   * @return -1 for undefined or bounded type
   */
  int getSize();

  /**
   * @return the constant qualified version of this type or this type if not applicable
   */
  IModelGeneralType getConstType();

  /**
   * @return the non constant qualified version of this type or this type if not applicable
   */
  IModelGeneralType getNonConstType();

  /**
   * @return the volatile qualified version of this type or this type if not applicable
   */
  IModelGeneralType getVolatileType();

  /**
   * @return the non volatile qualified version of this type or this type if not applicable
   */
  IModelGeneralType getNonVolatileType();

  /**
   * @return atomic version of this type or this type if not applicable
   */
  IModelGeneralType getAtomicType();

  /**
   * @return non atomic version of this type or this type if not applicable
   */
  IModelGeneralType getNonAtomicType();

  /**
   * @param sName of a typedef type
   *
   * @return the typedef type by the given name within the language dialect
   */
  IModelGeneralType getTypedef( String sName );

  /**
   * @return the original type in a typedef hierarchy which is eventually this if this is not a typedef type or this
   *         type dialect does not support typedef type
   */
  IModelGeneralType getTypedefBaseType();
}
