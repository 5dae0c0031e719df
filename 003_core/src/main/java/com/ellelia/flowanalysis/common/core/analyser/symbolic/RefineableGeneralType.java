package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.ArrayList;

/**
 * What is known about the type of the object a value refers to (the target of a reference). It is
 * either a simple type, kept as a {@link RefineableType}, or an array, kept as the dimension of
 * its outermost level and the type of its components (refineable when the components are simple
 * types or arrays themselves). A type may change its form while being refined: a simple type that
 * is united with an array becomes that array, and an array can be switched to its component type.
 * Instances are mutable and are used as keys by identity.
 */
public final class RefineableGeneralType implements IDeepCloneable {

  /**
   * Creates the type of the target of a value of the given type: pointer and by-ref types are
   * described by their element type. Returns null when nothing can be refined about the target,
   * i.e. when it is neither a simple type, an array nor a type parameter (e.g. a primitive).
   */
  public static RefineableGeneralType create(IModelGeneralType type, boolean isDefined) {
    // A null type passes through to createForType, which returns null.
    if (type != null && UModelGeneralType.isPointerOrByRef(type)) {
      // Only one level of pointer or by-ref is stripped.
      type = type.getElementType();
    }
    return createForType(type, isDefined);
  }

  /**
   * Creates an array type. The given type is the type of the array (a pointer type is taken as
   * an array of its element type of unknown length).
   */
  public static RefineableGeneralType createArray(IModelGeneralType arrayType, boolean isDefined) {
    // For a pointer, the base type stays the pointer; initializeArray then sets the dimension to
    // -1.
    RefineableGeneralType result = new RefineableGeneralType(arrayType);
    result.initializeArray(arrayType, isDefined);
    return result;
  }

  public static RefineableGeneralType createSimple(IModelGeneralType generalType, IModelType simpleType, boolean isDefined) {
    RefineableGeneralType result = new RefineableGeneralType(generalType);
    // A null simple type gives an object that is neither simple nor an array; createRegion then
    // makes a scalar region for it.
    result._simpleType = simpleType != null ? new RefineableType(simpleType, isDefined) : null;
    return result;
  }

  public boolean isSimple() {
    return _simpleType != null;
  }

  public boolean isArray() {
    return _bIsArray;
  }

  /**
   * @return the simple type, or null if this type is not simple (e.g. an array)
   */
  public RefineableType getSimpleType() {
    return _simpleType;
  }

  /**
   * @return the refineable type of the array components, or null if this is not an array or its
   *         components are not refineable (e.g. primitives or pointers)
   */
  public RefineableGeneralType getComponentType() {
    return _bIsArray ? _componentType : null;
  }

  /**
   * @return the component type the array was created with, null if this is not an array
   */
  public IModelGeneralType getInitialComponentType() {
    return _bIsArray ? _initialComponentType : null;
  }

  /**
   * @return the length of the outermost array level, -1 if it is unknown, 0 if this is not an
   *         array
   */
  public int getArrayDimension() {
    return _bIsArray ? _iArrayDimension : 0;
  }

  /**
   * @return the smallest valid index of an array (zero), null if this is not an array
   */
  public IntegerConstant getLowerBound() {
    // Zero in the dialect of this type.
    return _bIsArray ? UConstant.getZero(getLanguageDialect()) : null;
  }

  /**
   * @return the model type this type was created from (for arrays the array type)
   */
  public IModelGeneralType getBaseIModelGeneralType() {
    return _baseType;
  }

  public ILanguageDialect getLanguageDialect() {
    // Requires a base type or a simple type.
    return _baseType != null ? _baseType.getLanguageDialect() : _simpleType.getLanguageDialect();
  }

  /**
   * Creates a region able to hold an object of this type: an array region for arrays, a
   * structure region for simple types and a scalar region otherwise.
   */
  public Region createRegion(AbstractSimulationState simulationState) {
    // Arrays and simple types are exclusive, because initializeArray clears the simple type.
    if (_bIsArray) {
      return simulationState.createArrayRegion(this);
    }
    if (_simpleType != null) {
      return simulationState.createStructureRegion(this);
    }
    return simulationState.createScalarRegion(_baseType);
  }

  /**
   * Same meaning as {@link RefineableType#isAssignableTo(IModelType)}: null when undecided,
   * CheckResult.TRUE when assignable, otherwise a result naming the type which rules it out.
   */
  public RefineableType.CheckResult isAssignableTo(IModelGeneralType type) {
    // Type parameters are undecided, so the result is null.
    if (type == null || type.isTypeParameter()) {
      return null;
    }
    if (type.isVoid()) {
      // Anything may be seen through a pointer to void.
      return RefineableType.CheckResult.TRUE;
    }
    IModelType simpleType = type.getSimpleType();
    if (_simpleType != null) {
      if (simpleType != null) {
        return _simpleType.isAssignableTo(simpleType);
      }
      // A simple type may still turn out to be an array only if it may be the root type.
      if (type.isArray() && mayBeArray(_simpleType)) {
        return null;
      }
      return getConflict();
    }
    if (_bIsArray) {
      if (type.isArray()) {
        return isComponentAssignableTo(type.getComponentType());
      }
      // An array is assignable to the root type and to types every array is assignable to.
      if (simpleType != null && isArrayBaseType(simpleType)) {
        return RefineableType.CheckResult.TRUE;
      }
      // An array is also seen through its first element, as a pointer to an array is.
      return isComponentAssignableTo(type);
    }
    // Neither simple nor an array: only the base type is compared, and no base type rules nothing
    // out.
    if (_baseType == null || UModelGeneralType.binaryEqualTypes(type, _baseType)) {
      return RefineableType.CheckResult.TRUE;
    }
    // Only a target without a simple type is tested for assignability; a different simple target
    // is a conflict.
    return type.getSimpleType() == null && UModelGeneralType.isAssignableFrom(type, _baseType) ? RefineableType.CheckResult.TRUE : getConflict();
  }

  /**
   * True unless the known facts of the two types rule out that both describe one object.
   */
  public boolean canBeEqual(RefineableGeneralType secondType) {
    if (_simpleType != null && secondType._simpleType != null) {
      // Equality must be allowed in both directions.
      return _simpleType.canBeEqual(secondType._simpleType) && secondType._simpleType.canBeEqual(_simpleType);
    }
    if (_bIsArray && secondType._bIsArray) {
      // Components that are not refineable carry no facts, so nothing rules equality out.
      if (_componentType == null || secondType._componentType == null) {
        return true;
      }
      return _componentType.canBeEqual(secondType._componentType);
    }
    if (_bIsArray || secondType._bIsArray) {
      RefineableGeneralType arrayType = _bIsArray ? this : secondType;
      RefineableGeneralType otherType = _bIsArray ? secondType : this;
      // A null base type makes the check undecided, which counts as possible.
      RefineableType.CheckResult checkResult = arrayType.isAssignableTo(otherType._baseType);
      return checkResult == null || checkResult.isAssignableTo();
    }
    // The remaining combinations keep no facts that can be compared.
    return true;
  }

  /**
   * Adds the constraint "is a type". For a simple type it is passed to the simple type, for an
   * array to its components; a simple type which may be the root type becomes an array when
   * refined with an array type.
   */
  public void setImplements(IModelGeneralType type, SimulationState simulationState) {
    if (_simpleType != null) {
      IModelType simpleType = type.getSimpleType();
      if (simpleType != null) {
        _simpleType.setImplements(simpleType);
      }
      else if (type.isArray()) {
        // Any array type converts this simple type, and the constraints it held are discarded.
        initializeArray(type, false);
      }
    }
    else if (_bIsArray && type.isArray() && _componentType != null) {
      IModelGeneralType componentType = type.getComponentType();
      // Only components that are simple or arrays can take the constraint; others ignore it.
      if (componentType != null && (componentType.getSimpleType() != null || componentType.isArray())) {
        _componentType.setImplements(componentType, simulationState);
      }
    }
  }

  /**
   * Adds the constraint "is not a type". Only simple types keep denied types.
   */
  public void setDoesnotImplement(IModelGeneralType type) {
    IModelType simpleType = type.getSimpleType();
    if (_simpleType != null && simpleType != null) {
      _simpleType.setDoesnotImplement(simpleType);
    }
  }

  /**
   * Both types are known to describe the same object: afterwards each of them holds the
   * constraints of both. Throws TypeConflictException when they contradict each other.
   */
  public void unite(ISimulationContext context, RefineableGeneralType otherType) {
    if (otherType == null || otherType == this) {
      return;
    }
    if (_simpleType != null && otherType._simpleType != null) {
      // Run in both directions so each side ends up with the union. If the second call throws, the
      // first call has already changed this type.
      uniteSimpleTypes(_simpleType, otherType._simpleType);
      uniteSimpleTypes(otherType._simpleType, _simpleType);
    }
    else if (_bIsArray && otherType._bIsArray) {
      // An unknown length (-1) takes the other's known length; two different known lengths are
      // both kept unchanged.
      if (_iArrayDimension == -1) {
        _iArrayDimension = otherType._iArrayDimension;
      }
      else if (otherType._iArrayDimension == -1) {
        otherType._iArrayDimension = _iArrayDimension;
      }
      if (_componentType != null && otherType._componentType != null) {
        _componentType.unite(context, otherType._componentType);
      }
    }
    else if (_bIsArray || otherType._bIsArray) {
      RefineableGeneralType arrayType = _bIsArray ? this : otherType;
      RefineableGeneralType nonArrayType = _bIsArray ? otherType : this;
      // The array must be assignable to the non-array's base type; an undecided check lets it
      // through.
      RefineableType.CheckResult checkResult = arrayType.isAssignableTo(nonArrayType._baseType);
      if (checkResult != null && !checkResult.isAssignableTo()) {
        throw new TypeConflictException(checkResult, nonArrayType._baseType);
      }
      // The non-array takes over the array's fields by reference and shares its component object,
      // so later refinement through either one is seen by both.
      nonArrayType.copyFrom(arrayType);
    }
  }

  /**
   * The array takes the form of its component type; a component that is not refineable leaves a
   * type which is neither simple nor an array.
   */
  public void switchToComponentType() {
    if (!_bIsArray) {
      return;
    }
    if (_componentType != null) {
      // Takes the component's fields by reference, so this object and the component share their
      // parts from now on.
      copyFrom(_componentType);
    }
    else {
      // The component is not refineable: what remains is described by its model type only.
      _baseType = _initialComponentType;
      _bIsArray = false;
      _componentType = null;
      _initialComponentType = null;
      _iArrayDimension = 0;
    }
  }

  /**
   * Replaces incomplete types by the given complete type; see
   * {@link RefineableType#updateType(IModelType)}.
   */
  public void updateType(IModelType type) {
    if (_simpleType != null) {
      _simpleType.updateType(type);
    }
    else if (_componentType != null) {
      _componentType.updateType(type);
    }
  }

  /**
   * Replaces incomplete types of the array components by the given component type.
   */
  public void updateComponentType(IModelGeneralType componentType) {
    if (_componentType != null && componentType != null) {
      _componentType.updateType(componentType.getSimpleType());
    }
  }

  public String getName(boolean withDebugInfo) {
    if (_simpleType != null) {
      return _simpleType.getName(withDebugInfo);
    }
    if (_bIsArray) {
      String sComponentName = _componentType != null ? _componentType.getName(withDebugInfo)
          : UModelGeneralType.getName(_initialComponentType);
      // The length appears only with debug info and when known, e.g. "int[3]" against "int[]".
      String sDimension = withDebugInfo && _iArrayDimension != -1 ? Integer.toString(_iArrayDimension) : ""; //$NON-NLS-1$
      return sComponentName + '[' + sDimension + ']';
    }
    return UModelGeneralType.getName(_baseType);
  }

  @Override
  public String toString() {
    return getName(true);
  }

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    // Registered before the fields are cloned, so a part reached again through the map resolves to
    // this clone; the model types stay shared.
    RefineableGeneralType clone = (RefineableGeneralType)super.clone();
    clones.put(this, clone);
    if (_simpleType != null) {
      clone._simpleType = UDeepCloning.getClone(clones, _simpleType);
    }
    if (_componentType != null) {
      clone._componentType = UDeepCloning.getClone(clones, _componentType);
    }
    return clone;
  }

  private RefineableGeneralType(IModelGeneralType baseType) {
    _baseType = baseType;
  }

  /**
   * Like create, but the type itself is described (pointers are not dereferenced); used for
   * array components.
   */
  private static RefineableGeneralType createForType(IModelGeneralType type, boolean isDefined) {
    if (type == null) {
      return null;
    }
    if (type.isArray()) {
      return createArray(type, isDefined);
    }
    // A type parameter is refined through its own RefineableType, without isDefined.
    IModelTypeParameter typeParameter = type.isTypeParameter() ? type.getTypeParameter() : null;
    if (typeParameter != null) {
      RefineableGeneralType result = new RefineableGeneralType(type);
      result._simpleType = new RefineableType(typeParameter);
      return result;
    }
    IModelType simpleType = UModelGeneralType.getSimpleType(type);
    // Null when there is no simple type, e.g. for a primitive.
    return simpleType != null ? createSimple(type, simpleType, isDefined) : null;
  }

  private void initializeArray(IModelGeneralType arrayType, boolean isDefined) {
    _baseType = arrayType;
    _simpleType = null;
    _bIsArray = true;
    // Only the outermost length is kept: dimensions {3, 4} give 3. A pointer, or an array with no
    // lengths, gives -1.
    int[] aDimensions = arrayType.isArray() ? arrayType.getDimensions() : null;
    _iArrayDimension = aDimensions != null && aDimensions.length > 0 ? aDimensions[0] : -1;
    _initialComponentType = UModelGeneralType.getArrayElementType(arrayType);
    // Nested arrays are described one level at a time; a component that is not refineable leaves
    // null.
    _componentType = createForType(_initialComponentType, isDefined);
  }

  /**
   * Copies references, not objects: both instances then share their simple type and component
   * objects.
   */
  private void copyFrom(RefineableGeneralType source) {
    _baseType = source._baseType;
    _simpleType = source._simpleType;
    _bIsArray = source._bIsArray;
    _componentType = source._componentType;
    _initialComponentType = source._initialComponentType;
    _iArrayDimension = source._iArrayDimension;
  }

  private RefineableType.CheckResult isComponentAssignableTo(IModelGeneralType type) {
    if (type == null) {
      return null;
    }
    if (_componentType != null) {
      return _componentType.isAssignableTo(type);
    }
    // With no refineable components, the initial component type is compared; an unknown component
    // type allows anything.
    if (_initialComponentType == null || UModelGeneralType.isAssignableFrom(type, _initialComponentType)) {
      return RefineableType.CheckResult.TRUE;
    }
    return getConflict();
  }

  private RefineableType.CheckResult getConflict() {
    if (_simpleType != null) {
      // A defined simple type is reported as the conflicting type in preference to the base type.
      IModelType knownType = _simpleType.getDefined();
      if (knownType != null) {
        return new RefineableType.CheckResult(knownType.toGeneralType(), null);
      }
    }
    return new RefineableType.CheckResult(_baseType, null);
  }

  /**
   * Adds the constraints of source to target, after checking that they do not contradict.
   */
  private static void uniteSimpleTypes(RefineableType target, RefineableType source) {
    // Only target against source is checked here; the caller makes the swapped call as well.
    if (!target.canBeEqual(source)) {
      throw new TypeConflictException(TypeConflictException.formatCantBeType1BecauseItIsType2Message(
          target.getName(false), source.getName(false)));
    }
    // A defined target keeps its type; nothing more is learned from source.
    if (target.getDefined() != null) {
      return;
    }
    IModelType knownType = source.getDefined();
    if (knownType != null) {
      // A defined source decides the target; its extended and denied types are not copied.
      target.setDefined(knownType);
      return;
    }
    // Target and source can be the same object once copyFrom has shared a simple type, so both
    // loops run over copies.
    for (IModelType extendedType : new ArrayList<IModelType>(source.getExtendedTypes())) {
      target.setImplements(extendedType);
    }
    // setImplements may have made the target defined, and then no denials are added.
    if (target.getDefined() == null) {
      for (IModelType deniedType : new ArrayList<IModelType>(source.getDeniedTypes())) {
        target.setDoesnotImplement(deniedType);
      }
    }
  }

  /**
   * An object of a simple type may be an array only if all its known types are base types of
   * arrays.
   */
  private static boolean mayBeArray(RefineableType type) {
    IModelType knownType = type.getDefined();
    if (knownType != null) {
      return isArrayBaseType(knownType);
    }
    // With no extended types the result is true: an unconstrained type may still be an array.
    for (IModelType extendedType : type.getExtendedTypes()) {
      if (!isArrayBaseType(extendedType)) {
        return false;
      }
    }
    return true;
  }

  /**
   * True for the project's root type and for types every array is assignable to.
   */
  private static boolean isArrayBaseType(IModelType type) {
    IModelProject project = type.getProject();
    IModelType rootType = project != null ? project.getRootType() : null;
    return type.equals(rootType) || UModelGeneralType.isArrayTypeAssignableToNonArrayType(type.toGeneralType());
  }

  /**
   * Type this one was created from; for arrays the array type.
   */
  private IModelGeneralType _baseType;
  /**
   * Set for simple types only.
   */
  private RefineableType _simpleType;
  /**
   * When set, only the array fields below are meaningful and _simpleType is null.
   */
  private boolean _bIsArray;
  /**
   * Array components; null when they are not refineable.
   */
  private RefineableGeneralType _componentType;
  /**
   * Component model type before refinement; used for names and assignability when _componentType
   * is null.
   */
  private IModelGeneralType _initialComponentType;
  /**
   * Length of the outermost array level, -1 when unknown.
   */
  private int _iArrayDimension;
}
