/*
 * A model type built from XML that holds sets of method patterns and fields. Both adders set this
 * type as the declaring type before inserting the member, so equal fields of this type collapse
 * into one. getName reduces regular-expression or wildcard names to a plain type name before the
 * superclass derives the short name.
 */
package com.ellelia.flowanalysis.common.language.models;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.UModelField;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.UModelMatching;

import java.util.Collection;
import java.util.HashSet;

public final class XmlModelType extends ModelType {

  private static final long serialVersionUID = 2524041025466184140L;
  // Collection of MatchedMethodPattern
  private final Collection<MatchedMethodPattern> _methods = new HashSet<>();
  // Collection of XmlModelField
  private final Collection<XmlModelField> _fields = new HashSet<>();

  XmlModelType(String sFullyQualifiedName) {
    super(sFullyQualifiedName);
  }

  XmlModelType(String fullyQualifiedName, String[] inSubclassesMethodNames,
      String[] notInSubclassesMethodNames) {
    // Patterns from the first array are added with inSubclassesMethod true, and those from the
    // second with false. Both arrays must be non-null, since their lengths are read.
    this(fullyQualifiedName);
    addMethods(inSubclassesMethodNames, true);
    addMethods(notInSubclassesMethodNames, false);
  }

  @Override
  public MatchedMethodPattern[] getMethods() {
    return UModelMethod.toMatchedMethodPatternArray(_methods);
  }

  @Override
  public IModelField[] getFields() {
    return UModelField.toArray(_fields);
  }

  @Override
  protected String getName(String sFullyQualifiedName) {
    // Pattern names pass through extractTypeName first, and plain names reach the superclass
    // unchanged.
    if (UModelMatching.isRegExp(sFullyQualifiedName) || UModelMatching.isWildExp(sFullyQualifiedName)) {
      sFullyQualifiedName = UModelMatching.extractTypeName(sFullyQualifiedName);
    }
    return super.getName(sFullyQualifiedName);
  }

  public void addMethod(MatchedMethodPattern method) {
    method.setDeclaringType(this);
    _methods.add(method);
  }

  public void addMethod(String sMethod, boolean inSubclassesMethod) {
    addMethod(new MatchedMethodPattern(sMethod, inSubclassesMethod));
  }

  public void addField(XmlModelField field) {
    // The declaring type is set before adding because it is part of the field's hash.
    field.setDeclaringType(this);
    _fields.add(field);
  }

  private void addMethods(String[] asMethodNames, boolean inSubclassesMethod) {
    for (int i = 0; i < asMethodNames.length; i++) {
      addMethod(asMethodNames[i], inSubclassesMethod);
    }
  }
}
