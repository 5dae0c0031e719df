/*
 * Wraps an existing C++ method model and adds its parameter types, so methods whose only
 * difference is their parameter types still get distinct keys. The types are held as model ids and
 * resolved back to models on each getParameterGeneralTypes call. processElement writes them under
 * the same "ParameterTypes" key that the processor constructor reads, which lets a saved method be
 * rebuilt with the same parameter list.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.models.util.LanguageModelUtils;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;

public final class DeclaredMethod extends CppMethodDecorator {
  private static final long serialVersionUID = -2486988668656517000L;

  /**
   * Both constructors replace this empty default.
   */
  private IModelId<IModelGeneralType>[] _aParameterTypesIds = ModelIdFactory
      .getArrayOfModelIdentifiers(IModelGeneralType.EMPTY);

  DeclaredMethod(ICppModelMethod method, IModelGeneralType[] types) {
    super(method);
    _aParameterTypesIds = ModelIdFactory.getArrayOfModelIdentifiers(types);
  }

  public DeclaredMethod(ILanguageElementCreationProcessor elementCreationProcessor,
      String sKey) {
    super(elementCreationProcessor, sKey);
    // This key must match the one written in processElement for a round trip to work.
    _aParameterTypesIds = elementCreationProcessor.getModelsArray("ParameterTypes");
  }

  @Override
  public IModelGeneralType[] getParameterGeneralTypes() {
    // Resolves each id to its model; the result array is sized from the id count.
    return LanguageModelUtils.arrayOfIdentifiersToListOfModels(_aParameterTypesIds).toArray(new IModelGeneralType[_aParameterTypesIds.length]);
  }

  @Override
  protected String calculateUniqueKey() {
    final StringBuilder sb = new StringBuilder(super.calculateUniqueKey());
    // Hashes the parameter type ids onto the decorated method's key, then rehashes the whole
    // string.
    sb.append(LangKeyGenUtil.hashLanguageElementsIdsArray(_aParameterTypesIds));
    return LangKeyGenUtil.hashLanguageElement(sb.toString());
  }

  @Override
  public void processElement(ILanguageElementProcessor languageElementProcessor) {
    super.processElement(languageElementProcessor);

    LanguageModelUtils.processArrayOfLangModels(languageElementProcessor, "ParameterTypes", getParameterGeneralTypes());
  }
}
