package com.ellelia.flowanalysis.common.language.util;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelAnnotation;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;

import java.io.Serializable;

/**
 * Handles reference to {@link IModelField} by associating an {@link IModelId}
 * which unambiguously identifies model of {@link IModelField}.
 */
public class ModelFieldDecorator implements IModelField, Serializable {
  /**
   * Instances are serializable; only the id and the cached key are stored, and the field model is
   * reached again through the id.
   */
  private static final long serialVersionUID = -5193018370752988135L;

  /**
   * Model identifier allowing to retrieve {@link IModelField}.
   */
  private final IModelId<IModelField> _fieldId;

  /**
   * Cached unique key of this field.
   */
  private String _sHashKey = null;

  /**
   * The field is held only through its model id, so every accessor below resolves the model on
   * each call.
   */
  public ModelFieldDecorator(IModelField field) {
    _fieldId = ModelIdFactory.getModelIdentifier(field);
  }

  /**
   * Creates instance of {@link ModelFieldDecorator}.
   * @param elementCreationProcessor processor responsible for field creation
   * @param sKey unique key for the field being created
   */
  public ModelFieldDecorator(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
    // The creation processor supplies the id under the "Field" label; the same label is written in
    // processElement.
    _fieldId = elementCreationProcessor.getModel("Field"); //$NON-NLS-1$
    // A key given here is kept as is and is never recalculated by getUniqueKey.
    _sHashKey = sKey;
  }

  @Override
  public IModelGeneralType getGeneralType() {
    return (_fieldId.getModel()).getGeneralType();
  }

  @Override
  public long getOffset() {
    return (_fieldId.getModel()).getOffset();
  }

  @Override
  public IModelType getDeclaringType() {
    return (_fieldId.getModel()).getDeclaringType();
  }

  @Override
  public long getFlags() {
    return (_fieldId.getModel()).getFlags();
  }

  @Override
  public boolean isBinary() {
    return (_fieldId.getModel()).isBinary();
  }

  @Override
  public String getIdentifier() {
    return (_fieldId.getModel()).getIdentifier();
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return (_fieldId.getModel()).getLanguageDialect();
  }

  @Override
  public IModelProject getProject() {
    return (_fieldId.getModel()).getProject();
  }

  @Override
  public String getName() {
    return (_fieldId.getModel()).getName();
  }

  /**
   * Provides access to field model represented by this fact.
   * @return field model referred to by this fact
   */
  protected IModelField getDecoratedField() {
    return _fieldId.getModel();
  }

  @Override
  public void processElement(ILanguageElementProcessor languageElementProcessor) {
    // The "Field" label must match the one read by the creation constructor so a processed element
    // can be recreated.
    languageElementProcessor.processString("Field", _fieldId.getId()); //$NON-NLS-1$
    // The resolved field model is pushed so the processor also handles the field itself after this
    // reference.
    languageElementProcessor.addToProcessingStack(_fieldId.getModel());
  }

  @Override
  public final String getUniqueKey() {
    // Computed lazily once and then cached; a null key means it has not been computed yet.
    if (_sHashKey == null) {
      _sHashKey = calculateUniqueKey();
    }
    return _sHashKey;
  }

  /**
   * Calculates unique key of this element.
   * @return hash of this element
   */
  protected String calculateUniqueKey() {
    StringBuilder sb = new StringBuilder();
    // Including the runtime class name gives subclasses wrapping the same field different keys
    // from this class.
    sb.append(getClass().getName());
    sb.append(_fieldId.getId());
    return LangKeyGenUtil.hashLanguageElement(sb.toString());
  }

  @Override
  public IModelAnnotation[] getAnnotations() {
    return (_fieldId.getModel()).getAnnotations();
  }
}
