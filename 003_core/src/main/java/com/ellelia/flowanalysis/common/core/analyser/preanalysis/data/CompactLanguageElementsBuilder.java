/*
 * Turns full language-model methods, types and general types into compact, string-keyed records
 * and collects them in a private cache. processMethod is the entry point for a method and also
 * pulls in its declaring type. processDeclaringType and processGeneralType recurse into
 * supertypes, member methods and the types a general type refers to, so those referenced elements
 * are recorded as well. Three id sets mark each element before its references are followed, which
 * stops repeated work and endless recursion on cyclic references. Records already present in the
 * shared CompactLanguageElementsCache.INSTANCE are reused instead of rebuilt, and getCache exposes
 * the private cache, whose addResults copies it into the shared instance.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.CompactGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.CompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.CompactType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class CompactLanguageElementsBuilder {

  /**
   * Receives every compact record this builder produces; it is a separate object from the shared
   * INSTANCE, which is only looked up here.
   */
  private final CompactLanguageElementsCache _cache;
  /**
   * Keys already visited. Each key is added before the element's references are followed, so a
   * reference back to an element still in progress returns at once instead of recursing. A key can
   * be in one of these sets while its record has not yet reached _cache.
   */
  private final Set<String>                  _methodsIds;
  private final Set<String>                  _typesIds;
  private final Set<String>                  _generalTypesIds;

  public CompactLanguageElementsBuilder() {
    _cache = new CompactLanguageElementsCache();
    _methodsIds = new HashSet<String>();
    _typesIds = new HashSet<String>();
    _generalTypesIds = new HashSet<String>();
  }

  public CompactLanguageElementsCache getCache() {
    return _cache;
  }

  /**
   * Skips a method whose record is already in the private cache. Otherwise it records the method
   * and then its declaring type, whose processing also records that type's other methods and
   * supertypes.
   */
  public void processMethod(IModelMethod method) {
    if (_cache.containsMethod(method.getUniqueKey())) {
      return;
    }

    processMethod0(method);

    final IModelType type = method.getDeclaringType();

    // A method without a declaring type gets no type record.
    if (type != null) {
      processDeclaringType(type);
    }
  }

  /**
   * Builds the compact record for one method without processing its declaring type, which enters
   * the record only as its unique key.
   */
  private void processMethod0(IModelMethod method) {
    // Set.add returns false for a key seen before, so the add below is both the duplicate check
    // and the recursion guard.
    String methodId = method.getUniqueKey();

    // check if we already processed that method
    if (!_methodsIds.add(methodId)) {
      return;
    }

    // take only unique keys of parameter general types
    IModelGeneralType[] paramTypes = method.getParameterGeneralTypes();
    // Example: a method with two parameters yields a two-element array holding the unique key of
    // each parameter's general type, in declaration order.
    String[] paramTypesId = new String[paramTypes.length];

    for (int i = 0; i < paramTypes.length; i++) {
      paramTypesId[i] = paramTypes[i].getUniqueKey();
    }

    // take only unique key of declaring type and name of package
    String containingTypeId = method.getDeclaringType() != null ? method.getDeclaringType()
        .getUniqueKey() : null;
    // For a method the stored namespace is the package name, or null without a package;
    // CompactMatcherModelMethod later wraps this string as a package name.
    IModelPackage modelPackage = method.getPackage();
    String containingNamespace = modelPackage != null ? modelPackage.getName() : null;

    // take only unique keys of type parameters
    IModelTypeParameter[] typeParameters = method.getTypeParameters();
    String[] typeParametersIds = new String[typeParameters.length];

    for (int i = 0; i < typeParameters.length; i++) {
      typeParametersIds[i] = typeParameters[i].getUniqueKey();
    }

    // process all parameter general types
    for (IModelGeneralType parameterType : method.getParameterGeneralTypes()) {
      processGeneralType(parameterType);
    }

    // create compact method if it doesn't exist
    ICompactMethod cmpMethod = CompactLanguageElementsCache.INSTANCE.getMethod(methodId);

    // A record already held by the shared cache, possibly loaded from the repository on a miss, is
    // reused, so both caches then hold the same object for that key. The record is added to _cache
    // only after all references are processed, so records arrive in post-order.
    if (cmpMethod == null) {
      cmpMethod = new CompactMethod(methodId,
                                    method.getName(),
                                    method.getIdentifier(),
                                    paramTypesId,
                                    typeParametersIds,
                                    containingTypeId,
                                    containingNamespace,
                                    method.isBinary(),
                                    method.getFlags());
    }

    // add to methods map
    _cache.addMethod(methodId, cmpMethod);
  }

  /**
   * Records one type together with, recursively, its supertypes and all its methods. The type's
   * key is marked first, so supertype chains or methods that mention this type stop here.
   */
  private void processDeclaringType(IModelType type) {
    String typeId = type.getUniqueKey();

    if (!_typesIds.add(typeId)) {
      return;
    }

    // take only unique keys of super types and process them
    Set<String> superTypes = new LinkedHashSet<String>();

    // Supertype keys keep declaration order in a LinkedHashSet, and each supertype is processed
    // depth-first before this type's own record is created.
    for (IModelType superType : type.getSupertypes()) {
      superTypes.add(superType.getUniqueKey());
      processDeclaringType(superType);
    }

    // take only unique keys of methods and process them
    Set<String> methods = new LinkedHashSet<String>();

    // processMethod0 does not visit declaring types, so this loop does not re-enter
    // processDeclaringType through the member methods.
    for (IModelMethod method : type.getMethods()) {
      methods.add(method.getUniqueKey());
      processMethod0(method);
    }

    // take only unique keys of type parameters
    IModelTypeParameter[] typeParameters = type.getTypeParameters();
    String[] typeParametersIds = new String[typeParameters.length];

    for (int i = 0; i < typeParametersIds.length; i++) {
      typeParametersIds[i] = typeParameters[i].getUniqueKey();
    }

    // take only unique keys of declaring type and package
    String containingType = type.getDeclaringType() != null ? type.getDeclaringType().getUniqueKey()
        : null;
    // For a type the stored namespace is the package's unique key, not its name as for methods.
    String containingNamespace = type.getPackage() != null ? type.getPackage().getUniqueKey()
        : null;

    // create compact type if it doesn't exist
    ICompactType cmpType = CompactLanguageElementsCache.INSTANCE.getType(typeId);

    // As with methods, a record already in the shared cache wins over a new one.
    if (cmpType == null) {
      cmpType = new CompactType(typeId,
                                type.getFullyQualifiedName(),
                                superTypes,
                                methods,
                                containingType,
                                containingNamespace,
                                typeParametersIds,
                                type.getFlags());
    }

    // add to types map
    _cache.addType(typeId, cmpType);
  }

  /**
   * Records a general type after recursively recording each type it refers to: the element,
   * non-const, simple, component and typedef base types. Any reference that is null is stored as a
   * null key.
   */
  public void processGeneralType(IModelGeneralType generalType) {
    String sGeneralTypeId = generalType.getUniqueKey();

    // check if we already processed that general type
    if (!_generalTypesIds.add(sGeneralTypeId)) {
      return;
    }

    // get general type element (in case of array type)
    IModelGeneralType elementType = generalType.getElementType();
    String sElementTypeId = null;

    // Each referenced type is processed before its key is read. The order of these five blocks
    // does not change the record, only the order in which records reach the cache.
    if (elementType != null) {
      processGeneralType(elementType);
      sElementTypeId = elementType.getUniqueKey();
    }

    // get general type non const type
    IModelGeneralType nonConstType = generalType.getNonConstType();
    String sNonConstTypeId = null;

    if (nonConstType != null) {
      processGeneralType(nonConstType);
      sNonConstTypeId = nonConstType.getUniqueKey();
    }

    // process declaring type
    IModelType simpleType = generalType.getSimpleType();
    String sSimpleTypeId = null;

    // The simple type is a full model type, so it goes through processDeclaringType and brings its
    // supertypes and methods along.
    if (simpleType != null) {
      processDeclaringType(simpleType);
      sSimpleTypeId = simpleType.getUniqueKey();
    }

    // get general type component type
    IModelGeneralType componentType = generalType.getComponentType();
    String sComponentTypeId = null;

    if (componentType != null) {
      processGeneralType(componentType);
      sComponentTypeId = componentType.getUniqueKey();
    }

    // get general type typedef base type (in case of typedef)
    IModelGeneralType typedefBaseType = generalType.getTypedefBaseType();
    String sTypedefBaseTypeId = null;

    if (typedefBaseType != null) {
      processGeneralType(typedefBaseType);
      sTypedefBaseTypeId = typedefBaseType.getUniqueKey();
    }

    // Existing shared records win; otherwise the flags and dimension count are copied straight
    // from the model.
    ICompactGeneralType cmpGeneralType = CompactLanguageElementsCache.INSTANCE.getGeneralType(sGeneralTypeId);

    if (cmpGeneralType == null) {
      cmpGeneralType = new CompactGeneralType(sGeneralTypeId,
                                              generalType.isPrimitive(),
                                              generalType.isByRef(),
                                              generalType.isPointer(),
                                              generalType.isTypeParameter(),
                                              generalType.getDimensions(),
                                              sElementTypeId,
                                              sNonConstTypeId,
                                              sSimpleTypeId,
                                              sComponentTypeId,
                                              sTypedefBaseTypeId);
    }

    // add to general types map
    _cache.addGeneralTypes(sGeneralTypeId, cmpGeneralType);
  }

}
