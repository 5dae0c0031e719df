/*
 * Builds the tainted-type matcher for C++: the input file and input stream type names are added
 * only for categories the parameters enable, each with a message. When nothing is added, it falls
 * back to ITypeMatcher.FALSE_MATCHER instead of a TypeRange. It also returns a fixed enumeration
 * of numeric type names built once from the integer and floating primitive names plus bool.
 */
package com.ellelia.flowanalysis.cpp.core.language.security;

import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.TypeEnumeration;
import com.ellelia.flowanalysis.common.language.matchers.TypeRange;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

import java.util.HashMap;
import java.util.Map;

public final class CppTaintedDataModelFactory extends LanguageTaintedDataModelFactory {

   public CppTaintedDataModelFactory(ISimpleMatcher<?> ruleGroupsMatcher) {
      super(ruleGroupsMatcher);
   }

   @Override
   public ITypeMatcher<?> createTaintedTypesMatcher(ParameterizableMap params, boolean bLegacyMessage) {
      // Filled only by the two addTypesIfEnabled calls below; it stays empty if neither category
      // adds anything.
      Map<String, String> taintedTypes = new HashMap<String,String>();

      // bLegacyMessage chooses the common module's category message over this package's own text.
      // The fully qualified name is needed because both classes are called Messages.
      addTypesIfEnabled(taintedTypes, params, 
            TaintedDataCategory.TAINTED_DATA_SOURCE_FILES, 
            _INPUT_FILE_TYPES, bLegacyMessage ? com.ellelia.flowanalysis.common.language.models.security.Messages.TaintedDataCategory_TAINTED_DATA_SOURCE_FILES : Messages.TAINTED_FILE_MESSAGE);
      addTypesIfEnabled(taintedTypes, params, 
            TaintedDataCategory.TAINTED_DATA_SOURCE_STREAMS, 
            _INPUT_STREAM_TYPES, bLegacyMessage ? com.ellelia.flowanalysis.common.language.models.security.Messages.TaintedDataCategory_TAINTED_DATA_SOURCE_STREAMS : Messages.TAINTED_STREAM_MESSAGE);
      
      // An empty map yields FALSE_MATCHER rather than a TypeRange over no types.
      if (taintedTypes.size() != 0) {
         return new TypeRange(taintedTypes, true);
      } else {
         return ITypeMatcher.FALSE_MATCHER;
      }
   }

   @Override
   public TypeEnumeration getNumericalTypesEnumeration(){
      return _NUMERICAL_DATA_ENUMERATION;
   }
   
   
   /**
    * Fully qualified C++ type names. Each of the two arrays holds one entry; the trailing comma
    * below adds none.
    */
   private static final String[] _INPUT_FILE_TYPES = new String[] {
      "std::ifstream"
   };
   
   private static final String[] _INPUT_STREAM_TYPES = new String[] {
      "std::istream",
   };
   
   /**
    * The integer and floating primitive names are concatenated in that order, and bool is appended
    * last. The result is built once at class initialization and shared by every caller.
    */
   private static final TypeEnumeration _NUMERICAL_DATA_ENUMERATION = new TypeEnumeration(
         UArrays.add(
               UArrays.concatenate(
                     CppLanguage.getIntegerPrimitiveTypeNames(),
                     CppLanguage.getFloatPrimitiveTypeNames()
               ),
               "bool"
         )
   );
}
