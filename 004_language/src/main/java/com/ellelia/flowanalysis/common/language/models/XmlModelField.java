/*
 * A field read from an XML model, identified only by its name and declaring type, which are all
 * that equals and hashCode use. Most other IModelField accessors throw
 * UnsupportedOperationException. Because the declaring type is mutable and part of the hash, it
 * should be set before the field enters a hash-based collection. XmlModelType.addField sets it
 * before adding.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;

import java.util.Objects;

public class XmlModelField implements IModelField {

  private static final long serialVersionUID = 1051675961367803692L;
  /**
   * Stays null until setDeclaringType is called; a null type still takes part in equals and
   * hashCode.
   */
  private IModelType _declaringType = null;

  private final String _name;

  public XmlModelField(String name) {
    _name = name;
  }

  @Override
  public IModelType getDeclaringType() {
    return _declaringType;
  }

  @Override
  public boolean isBinary() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getFlags() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getIdentifier() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelProject getProject() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getName() {
    return _name;
  }

  @Override
  public IModelGeneralType getGeneralType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public long getOffset() {
    throw new UnsupportedOperationException();
  }

  /**
   * Changes hashCode, so calling this while the field sits in a HashSet would leave it under its
   * old hash.
   */
  public final void setDeclaringType(IModelType type) {
    _declaringType = type;
  }

  @Override
  public void processElement(ILanguageElementProcessor languageElementProcessor) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getUniqueKey() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof XmlModelField)) {
      return false;
    }
    XmlModelField field = (XmlModelField)obj;
    // Two fields with the same name but different declaring types are different fields.
    return Objects.equals(_declaringType, field._declaringType) &&
        Objects.equals(_name, field._name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_declaringType, _name);
  }

  @Override
  public IModelAnnotation[] getAnnotations() {
    // XML model fields carry no annotations, so a shared empty array is returned instead of
    // throwing.
    return IModelAnnotation.EMPTY;
  }

}
