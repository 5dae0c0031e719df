/*
 * Static helpers that move model data between forms. processArrayOfLangModels records each
 * element's unique key in input order and pushes each element onto the processor's stack. It then
 * hands the whole key array to the processor under the given key constant and returns that same
 * array. The two identifier helpers collect each identifier's model into a new linked list and
 * treat a null array or list as empty.
 */
package com.ellelia.flowanalysis.common.language.models.util;

import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;

import java.util.LinkedList;
import java.util.List;

public class LanguageModelUtils {

    private LanguageModelUtils() {
        // utility class
    }

    public static <T extends IModelAtom> String[] processArrayOfLangModels(ILanguageElementProcessor languageElementProcessor, String keyConstant, T[] modelElements) {
        String[] asMethodsStrings = new String[modelElements.length];
        for (int i = 0; i < modelElements.length; i++) {
            asMethodsStrings[i] = modelElements[i].getUniqueKey();
            languageElementProcessor.addToProcessingStack(modelElements[i]);
        }
        // Runs only after every element has been pushed. An empty input still passes an empty key
        // array to the processor.
        languageElementProcessor.processArrayOfStrings(keyConstant, asMethodsStrings);
        return asMethodsStrings;
    }

    public static <TModel extends IModelAtom> LinkedList<TModel> arrayOfIdentifiersToListOfModels(IModelId<TModel>[] identifiers) {
        LinkedList<TModel> models = new LinkedList<TModel>();
        if (identifiers != null) {
            for (int i = 0; i < identifiers.length; i++) {
                models.add(identifiers[i].getModel());
            }
        }
        return models;
    }

    public static <TModel extends IModelAtom> LinkedList<TModel> listOfIdentifiersToListOfModels(List<IModelId<TModel>> identifiers) {
        LinkedList<TModel> models = new LinkedList<TModel>();
        if (identifiers != null) {
            for (IModelId<TModel> identifier : identifiers) {
                models.add(identifier.getModel());
            }
        }
        return models;
    }
}
