/*
 * Presents a compact method record as an IModelMethod so code written against the model interface
 * can inspect it. Only the name, flags, constructor status, declaring type, package and parameter
 * count carry data; type parameters and annotations are always empty. The declaring type and
 * package are resolved once in the constructor. The type is resolved through the shared cache,
 * which may read the repository. Both stay null when the compact record gives no key or the type
 * cannot be found.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactType;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.IModelTypeParameter;
import com.ellelia.flowanalysis.common.language.IModelUnit;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;

/**
 * Method model backed by a compact method, for use by method matchers.
 * Calls to most of the methods throw UnsupportedOperationException.
 */
public class CompactMatcherModelMethod implements IModelMethod {

  private static final long serialVersionUID = 8588045308363162956L;

  /**
   * Source of every answer this model gives; held by reference.
   */
  private final ICompactMethod                _compactMethod;

  /**
   * Both stay null unless the constructor finds a value; the getters return them as they are.
   */
  private IModelType                     _declaringType = null;
  private IModelPackage                 _package       = null;

  /**
   * The declaring type is looked up only here, so a type added to the shared cache after
   * construction is not seen.
   */
  public CompactMatcherModelMethod(ICompactMethod compactMethod) {
    _compactMethod = compactMethod;

    setDeclaringType();
    setPackage();
  }

  private void setDeclaringType() {
    String sDeclaringTypeId = _compactMethod.getContainingType();

    if (sDeclaringTypeId == null) {
      return;
    }

    // A fresh CompactMatcherModelType wraps the record on each construction; those wrappers
    // compare equal through the compact type.
    ICompactType declaringType = CompactLanguageElementsCache.INSTANCE.getType(sDeclaringTypeId);

    if (declaringType == null) {
      return;
    }

    _declaringType = new CompactMatcherModelType(declaringType);
  }

  private void setPackage() {
    String sPackage = _compactMethod.getContainingNamespace();

    if (sPackage == null) {
      return;
    }

    // The namespace string becomes the package name; for methods built by
    // CompactLanguageElementsBuilder it holds the package name.
    _package = new CompactMatcherModelPackage(sPackage);
  }

  /**
   * Returns the shared empty array even when the compact method lists type parameter keys.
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
    return _declaringType;
  }

  @Override
  public boolean isBinary() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public IModelUnit getParentUnit() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public long getFlags() {
    return _compactMethod.getFlags();
  }

  @Override
  public boolean exists() {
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
  public String getName() {
    return _compactMethod.getName();
  }

  @Override
  public String getUniqueKey() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  public void processElement(ILanguageElementProcessor languageElementProcessor) {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  /**
   * Constructor status is read from the stored flag bits through UFlags and is not stored
   * separately.
   */
  @Override
  public boolean isConstructor() {
    return UFlags.isConstructor(_compactMethod.getFlags());
  }

  @Override
  public String[] getParameterNames() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  /**
   * Example: a compact method with three parameter type keys gives an array of length 3 whose
   * entries are all null. Only the length carries information, and dereferencing an entry throws
   * NullPointerException.
   */
  @Override
  public IModelGeneralType[] getParameterGeneralTypes() {
    return new IModelGeneralType[_compactMethod.getParameterTypes().length];
  }

  @Override
  public String[] getParameterGeneralTypeNames() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public IModelGeneralType getReturnGeneralType() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public IModelGeneralType[] getExceptionGeneralTypes() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  public String getSignature() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  public String toDisplay() {
    throw new UnsupportedOperationException("This method should not be used by method matchers!");
  }

  @Override
  public IModelPackage getPackage() {
    return _package;
  }

  /**
   * Annotations are not kept in the compact record, so both annotation getters return the shared
   * empty array, for any parameter index.
   */
  @Override
  public IModelAnnotation[] getAnnotations() {
    return IModelAnnotation.EMPTY;
  }

  public IModelAnnotation[] getParameterAnnotations(int index) {
    return IModelAnnotation.EMPTY;
  }
}
