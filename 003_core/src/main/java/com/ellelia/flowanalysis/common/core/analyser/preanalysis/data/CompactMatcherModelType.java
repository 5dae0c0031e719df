/*
 * Presents a compact type record as an IModelType for matching code. It answers with the fully
 * qualified name and a transitive list of supertypes. The supertypes are resolved key by key
 * through the shared CompactLanguageElementsCache.INSTANCE, which may load from the repository.
 * Type parameters and annotations are always empty. Equality and hash code follow the wrapped
 * compact type, which lets the supertype walk drop repeats by putting the wrappers in a set.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Type model backed by a compact type, for use by method matchers.
 * Calls to most of the methods throw UnsupportedOperationException.
 */
public class CompactMatcherModelType implements IModelType {

  private static final long serialVersionUID = 5158843398212470168L;
  /**
   * Wrapped record, held by reference; it also decides equality.
   */
  private final ICompactType                  _compactType;

  public CompactMatcherModelType(ICompactType compactType) {
    _compactType = compactType;
  }

  /**
   * Returns the shared empty array regardless of the wrapped type.
   */
  @Override
  public IModelTypeParameter[] getTypeParameters() {
    return IModelTypeParameter.EMPTY;
  }

  public IModelTypeParameter getTypeParameter(String sName) {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public IModelType getDeclaringType() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public boolean isBinary() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public long getFlags() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public String getIdentifier() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public IModelProject getProject() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public String getUniqueKey() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  public void processElement(ILanguageElementProcessor languageElementProcessor) {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public IModelMethod[] getMethods() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public IModelMethod getMethod(String name, String methodSignature) throws IllegalArgumentException {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public IModelField[] getFields() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  /**
   * Only the transitive list from getAllSupertypes is offered; direct supertypes are not.
   */
  @Override
  public IModelType[] getSupertypes() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  /**
   * Depth-first pre-order walk: adds the type for sTypeId, then walks its supertypes. A key the
   * shared cache cannot resolve is skipped together with everything above it. No visited check is
   * made, so a type reached along two paths is walked twice, and the set keeps only its first
   * position.
   */
  private void getAllSupertypes(Set<IModelType> superTypes, String sTypeId) {
    final ICompactType compactType = CompactLanguageElementsCache.INSTANCE.getType(sTypeId);

    if (compactType == null) {
      return;
    }

    // A new wrapper is created on each visit. It equals any earlier wrapper of the same compact
    // type, so the LinkedHashSet keeps the first one.
    superTypes.add(new CompactMatcherModelType(compactType));

    for (String sSuperTypeId : compactType.getSuperTypes()) {
      getAllSupertypes(superTypes, sSuperTypeId);
    }
  }

  /**
   * Starts from the direct supertype keys, so the type itself is not included. Example: C with
   * supertypes A and B, both extending O, gives A, O, B. O is added under A, and the second add
   * under B changes nothing.
   */
  @Override
  public IModelType[] getAllSupertypes() {
    Set<IModelType> superTypes = new LinkedHashSet<IModelType>();

    for (String sSuperTypeId : _compactType.getSuperTypes()) {
      getAllSupertypes(superTypes, sSuperTypeId);
    }

    return superTypes.toArray(new IModelType[superTypes.size()]);
  }

  @Override
  public IModelPackage getPackage() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public String getName() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public String getTypeQualifiedName() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  /**
   * The only naming data this model returns.
   */
  @Override
  public String getFullyQualifiedName() {
    return _compactType.getFullyQualifiedName();
  }

  @Override
  public boolean isAssignableFrom(IModelType type) {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public IModelGeneralType toGeneralType() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  /**
   * True only for another CompactMatcherModelType whose compact type is equal; hashCode delegates
   * the same way, keeping the two consistent.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CompactMatcherModelType)) {
      return false;
    }

    return _compactType.equals(((CompactMatcherModelType) obj)._compactType);
  }

  @Override
  public int hashCode() {
    return _compactType.hashCode();
  }

  /**
   * Annotations are not kept in the compact record, so the shared empty array is returned.
   */
  public IModelAnnotation[] getAnnotations() {
    return IModelAnnotation.EMPTY;
  }

}
