/*
 * Opens the XML model files that match the requested model aspects as classpath streams, and
 * supplies the C++ tainted-data category class and tainted-data model factory. getXmlModels tests
 * the aspect groups in a fixed order and appends whatever loadModels opens for each matching
 * group. The returned array therefore follows that fixed order, not the order of the aspects
 * passed in. loadModels builds each resource path from _MODELS_LOCATION and logs and drops any
 * file it cannot open. The result can be shorter than the number of matched groups, or empty.
 */
package com.ellelia.flowanalysis.cpp.core.language.models;

import com.ellelia.flowanalysis.common.language.models.ILanguageModelProvider;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelInputStreamWrapper;
import com.ellelia.flowanalysis.common.language.models.security.LanguageTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.security.CppTaintedDataCategory;
import com.ellelia.flowanalysis.cpp.core.language.security.CppTaintedDataModelFactory;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CppLanguageModelProvider implements ILanguageModelProvider {
 
   @Override
   public final InputStream[] getXmlModels(ModelAspectId[] aspects, Map<String, Object> parameters) {
      List<InputStream> files = new ArrayList<InputStream>();
      // Copying the array into a list lets each group use contains. Each group is tested once, so
      // a repeated aspect never loads a file twice. A null aspects array fails here in
      // Arrays.asList.
      List<ModelAspectId> aspectsList = new ArrayList<ModelAspectId>(Arrays.asList(aspects));
      
      if (aspectsList.contains(ModelAspectId.RETURN_NULL_MODEL)) {
         files.addAll(loadModels(new String[]{"null_returners.xml"}));
      }
      if (aspectsList.contains(ModelAspectId.ENTRY_POINT_MODEL)) {
         files.addAll(loadModels(new String[]{"entry_point.xml"}));
      }
      if (aspectsList.contains(ModelAspectId.INITIALIZER_MODEL)) {
         files.addAll(loadModels(new String[]{"initializers.xml"}));
      }
      // Any one of these four aspects loads trs.xml. Asking for several of them still adds it only
      // once, because they share one condition.
      if (aspectsList.contains(ModelAspectId.MUTEX_MODEL) || aspectsList.contains(ModelAspectId.DOUBLE_LOCK) || aspectsList.contains(ModelAspectId.FORBIDDEN_METHOD_MODEL)|| aspectsList.contains(ModelAspectId.HANDLER) ) {
         files.addAll(loadModels(new String[]{"trs.xml"}));
      }
      if (aspectsList.contains(ModelAspectId.OPEN_RESOURCE_MODEL) || aspectsList.contains(ModelAspectId.CLOSE_RESOURCE_MODEL) || aspectsList.contains(ModelAspectId.ISCLOSED_RESOURCE_MODEL) || aspectsList.contains(ModelAspectId.ISOPENED_RESOURCE_MODEL))  {
         files.addAll(loadModels(new String[]{"res-all.xml"}));
      }
      if (aspectsList.contains(ModelAspectId.TAINTING_METHOD_MODEL) || aspectsList.contains(ModelAspectId.TAINTED_PARAMETER) || aspectsList.contains(ModelAspectId.DANGEROUS_METHOD_MODEL) || aspectsList.contains(ModelAspectId.VALIDATING_METHOD_MODEL)) {
         files.addAll(loadModels(new String[]{"security.xml"}));
      }
      if (aspectsList.contains(ModelAspectId.TERMINATOR_MODEL)) {
         files.addAll(loadModels(new String[] {"terminators.xml"}));
      }
      if (aspectsList.contains(ModelAspectId.PROPAGATION)) {
         files.addAll(loadModels(new String[] {"stringh_propagation.xml"}));
      }
      
      // Both flags are kept because stl_nonnull.xml serves both aspects. For example,
      // PARAMETER_NON_NULL alone loads non_null_params.xml and then stl_nonnull.xml. Asking for
      // both aspects loads non_null_params.xml, atl_nonnull.xml, then stl_nonnull.xml once.
      boolean nonNullParameter = aspectsList.contains(ModelAspectId.PARAMETER_NON_NULL);
      boolean nonNullReturner = aspectsList.contains(ModelAspectId.RETURN_NON_NULL);
      if (nonNullParameter) {
         files.addAll(loadModels(new String[] {"non_null_params.xml"}));
      }
      if (nonNullReturner) {
         files.addAll(loadModels(new String[] {_ATL_MODEL_NONNULL_FILE}));
      }
      if (nonNullReturner || nonNullParameter) {
         files.addAll(loadModels(new String[] {_STL_MODEL_NONNULL_FILE}));
      }
      if (aspectsList.contains(ModelAspectId.CONST_MODEL)) {
         files.addAll(loadModels(new String[] {_STDLIB_MODEL_CONST_PARAMS_FILE}));
      }
      if (aspectsList.contains(ModelAspectId.ALWAYS_THROWS_MODEL)) {
         files.addAll(loadModels(new String[] {_ALWAYS_THROWS_METHODS_FILE}));
      }
      // When no aspect matched or no file was found, this returns an empty array, not null.
      return files.toArray(new InputStream[files.size()]);
   }
   
   @Override
   public Class<? extends TaintedDataCategory> getTaintedDataCategoryEnum() {
      return CppTaintedDataCategory.class;
   }

   @Override
   public LanguageTaintedDataModelFactory createTaintedDataModelFactory(ISimpleMatcher<?> groupMatcher) {
      return new CppTaintedDataModelFactory(groupMatcher);
   }

   /**
    * Opens the given model files from the models location in the requested order. Files that cannot be
    * found are logged and skipped.
    * 
    * @param sModelFileNames
    *           Names of the model files with .xml extension
    * @return List of wrapped streams of the found model files
    */
   private List<InputStream> loadModels(String[] sModelFileNames) {
      List<InputStream> streams = new ArrayList<InputStream>();
      for (String modelFileName : sModelFileNames) {
         String sModelFile = _MODELS_LOCATION + modelFileName;
         // With a leading slash, getResourceAsStream resolves the path from the classpath root
         // rather than this class's package. A null result means the resource is absent.
         InputStream stream = getClass().getResourceAsStream(sModelFile);
         if (stream != null) {
            // Each opened stream is wrapped together with its full resource path, not just the
            // bare file name.
            streams.add(new ModelInputStreamWrapper(sModelFile, stream));
         } else {
            Logger.INSTANCE.warn("Unable to read model file: " + modelFileName);
         }
      }
      return streams;
   }

   /**
    * Model file names are appended to this folder as is, so it must keep its leading and trailing
    * slashes.
    */
   private static final String _MODELS_LOCATION = "/com/ellelia/flowanalysis/cpp/core/language/models/";
   private static final String _STL_MODEL_NONNULL_FILE = "stl_nonnull.xml";
   private static final String _ATL_MODEL_NONNULL_FILE = "atl_nonnull.xml";
   private static final String _STDLIB_MODEL_CONST_PARAMS_FILE = "stdlib_const_params.xml";
   private static final String _ALWAYS_THROWS_METHODS_FILE = "always_throws.xml";
}
