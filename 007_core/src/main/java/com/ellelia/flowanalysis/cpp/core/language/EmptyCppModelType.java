/*
 * Serves as the base for C++ type models that have no members of their own. Fields, methods,
 * supertypes and type arguments come back empty, and the copy constructor and destructor come back
 * null. Method lookup and the package-private setters throw UnsupportedOperationException. Each
 * instance keeps only its flags and the ids of its general type and project. It is either built
 * directly, which links the general type back to this model, or rebuilt from a creation processor
 * using the "Flags", "GeneralType" and "Project" keys that processElement writes.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelElement;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;

abstract class EmptyCppModelType extends AbstractCppModelType {
  private static final long serialVersionUID = -331182357449144731L;

  /**
   * Raw flags as given or loaded; getFlags may add a bit on top, but this final field never
   * changes.
   */
  private final long _flags;
  private final IModelId<CppSimpleGeneralType> _generalTypeId;
  private final IModelId<IModelProject> _projectId;

  protected EmptyCppModelType(CppSimpleGeneralType generalType,
                              IModelProject project,
                              long flags) {
    _generalTypeId = ModelIdFactory.getModelIdentifier(generalType);
    // Registers this model as the decorated type of the general type's simple type; _generalTypeId
    // has to be assigned first because it is read here.
    _generalTypeId.getModel().getSimpleType().setDecoratedType(this);
    _projectId = ModelIdFactory.getModelIdentifier(project);
    _flags = flags;
  }

  public EmptyCppModelType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
    super(elementCreationProcessor, sKey);

    _flags = elementCreationProcessor.getLong("Flags");
    _generalTypeId = elementCreationProcessor.getModel("GeneralType");
    _projectId = elementCreationProcessor.getModel("Project");
  }

  @Override
  public IModelMethod getCopyConstructor() {
    return null;
  }

  @Override
  public IModelMethod getDestructor() {
    return null;
  }

  @Override
  public IModelType[] getSupertypes() {
    return AbstractCppModelType.EMPTY;
  }

  @Override
  public final CppSimpleGeneralType toGeneralType() {
    return _generalTypeId.getModel();
  }

  @Override
  public IModelField[] getFields() {
    return IModelField.EMPTY;
  }

  @Override
  public IModelMethod getMethod(String name, String signature) throws IllegalArgumentException {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelMethod[] getMethods() {
    return IModelMethod.EMPTY;
  }

  @Override
  public final long getFlags() {
    final IModelType declaringType = getDeclaringType();
    // 536870912L marks a type declared inside a template instantiation
    return declaringType == null
        ? _flags
        : _flags | (UModelElement.isTemplateInstantiation(declaringType) ? UFlags.L_FLAG_TEMPLATE_INSTANTIATION : 0L);
  }

  @Override
  public final IModelProject getProject() {
    return _projectId.getModel();
  }

  @Override
  void setDestructor(ICppModelMethod destructor) {
    throw new UnsupportedOperationException();
  }

  @Override
  void setMethods(ICppModelMethod[] aMethods) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IModelGeneralType[] getTypeArguments() {
    return IModelGeneralType.EMPTY;
  }

  @Override
  public void processElement(ILanguageElementProcessor languageElementProcessor) {
    // Does not call the parent's processElement; writes the raw _flags and pushes the referenced
    // general type and project onto the processing stack.
    languageElementProcessor.processLong("Flags", _flags);
    languageElementProcessor.processString("GeneralType", _generalTypeId.getId());
    languageElementProcessor.addToProcessingStack(_generalTypeId.getModel());
    languageElementProcessor.processString("Project", _projectId.getId());
    languageElementProcessor.addToProcessingStack(_projectId.getModel());
  }

  @Override
  protected String calculateUniqueKey() {
    final StringBuilder sb = new StringBuilder();
    // Only the concrete class name and the raw flags feed this key; subclasses append their own
    // identity.
    sb.append(this.getClass().getName());
    sb.append(LangKeyGenUtil.longToKey(_flags));
    return LangKeyGenUtil.hashLanguageElement(sb.toString());
  }
}
