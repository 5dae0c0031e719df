/*
 * A single shared reader that turns JSON language elements into C++ model atoms through the C++
 * model factory. It stores non-null atoms in the shared repository and updates named C++ methods
 * in place from further JSON.
 */
package com.ellelia.flowanalysis.cpp.core.language.utils;

import com.ellelia.flowanalysis.common.cfg.processor.json.LanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.JsonLangReader;
import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.flowanalysis.cpp.core.language.CppLanguageModelFactory;
import com.ellelia.flowanalysis.cpp.core.language.NamedCppMethod;
import com.ellelia.xtest.common.json.JSONObject;

public class CppJsonLangReader extends JsonLangReader {

   /**
    * The private constructor makes this the only instance.
    */
   public static final CppJsonLangReader INSTANCE = new CppJsonLangReader();

   private CppJsonLangReader() {
   }

   @Override
   public IModelAtom readObject(JSONObject languageElementJson) {
      LanguageElementCreationProcessor elementCreationProcessor = new LanguageElementCreationProcessor(
            languageElementJson);
      return CppLanguageModelFactory.getLanguageModelElement(elementCreationProcessor);
   }

   @Override
   public void storeObject(IModelAtom modelAtom) {
      // A null atom is skipped rather than stored.
      if (modelAtom != null) {
         LanguageModelRepository.store(modelAtom);
      }
   }

   @Override
   public void updateObject(IModelAtom atom, JSONObject languageElementJson) {
      // Only NamedCppMethod atoms are updated. Any other atom, or null, makes this call do
      // nothing.
      if (atom instanceof NamedCppMethod) {
         LanguageElementCreationProcessor elementCreationProcessor = new LanguageElementCreationProcessor(
               languageElementJson);
         ((NamedCppMethod) atom).updateElement(elementCreationProcessor);
      }
   }
}
