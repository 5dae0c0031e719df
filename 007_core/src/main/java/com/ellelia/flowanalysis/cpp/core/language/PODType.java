/*
 * Extends an incomplete C++ type with a list of field models that is built once, when the type is
 * created. The fields come from a field creator applied to the type's general type and are stored
 * as model ids. They are serialized after the base type's own entries and are also folded into the
 * unique key, so two such types that differ only in their fields get different keys.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.models.util.LanguageModelUtils;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.language.api.IFieldCreator;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackage;

/**
 * Incomplete type that also holds fields.
 */

public class PODType extends IncompleteType {

  private static final long serialVersionUID = -1773900811032732961L;
  private IModelId<IModelField>[] _aFieldsIds = ModelIdFactory.getArrayOfModelIdentifiers(IModelField.EMPTY);
  
  PODType(CppSimpleGeneralType generalType, String sName, String sMangledName,
      IModelProject project, CppModelPackage modelPackage, AbstractCppModelType declaringType, long flags,
      IFieldCreator fieldCreator, IModelGeneralType[] templateArguments) {
    super(generalType, sName, sMangledName, project, modelPackage, declaringType, flags, templateArguments);
    // The field creator is called once, here, and only the ids of its resulting fields are kept.
    _aFieldsIds = ModelIdFactory.getArrayOfModelIdentifiers(fieldCreator.create(generalType));
  }
  
  @SuppressWarnings("unchecked")
  public PODType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
    super(elementCreationProcessor, sKey);
    // Reads the same Fields entry that processElement writes after the base entries.
    _aFieldsIds = elementCreationProcessor.getModelsArray("Fields"); //$NON-NLS-1$
  }
  
  @Override
  public final IModelField[] getFields() {
    return LanguageModelUtils.arrayOfIdentifiersToListOfModels(_aFieldsIds).
            toArray(new IModelField[_aFieldsIds.length]);
  }
  
  @Override
  public void processElement(ILanguageElementProcessor languageElementProcessor) {
    super.processElement(languageElementProcessor);
    
    LanguageModelUtils.processArrayOfLangModels(languageElementProcessor, "Fields", getFields()); //$NON-NLS-1$
  }
  
  @Override
  protected String calculateUniqueKey() {
    StringBuilder sb = new StringBuilder(super.calculateUniqueKey());

    // Appends name:type; for each field in order. For example, fields x and y whose general types
    // print as int and char add x:int;y:char; to the base key before the text is hashed.
    for (IModelId<IModelField> field : _aFieldsIds) {
      sb.append((field.getModel()).getName()).append(':');
      sb.append(field.getModel().getGeneralType().toString());
      sb.append(';');
    }

    return LangKeyGenUtil.hashLanguageElement(sb.toString());
  }
}
