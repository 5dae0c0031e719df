/*
 * Reads the always-analyze function list from the test configuration and exposes it both as a
 * method matcher and as an array of model methods. The constructor decodes the stored preference
 * string into element infos and registers them in a model builder that has no interpreters. The
 * two getters then ask that builder, on first use, for the FUNCTIONS_TO_ANALYZE modeler and
 * defined methods and keep the result. Since the builder is filled only in the constructor, an
 * instance reflects the configuration as it stood when it was created.
 */
package com.ellelia.flowanalysis.common.core.checker.standards;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.ElementInfo;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethod;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;

import java.util.List;

public class AlwaysAnalyzeFunctionsProvider {

  private ModelersBuilder<IModelDescriptor> _modelBuilder;

  private ModelMethod[] _alwaysAnalyzeFunctions = null;
  private AbstractMethodMatcher<IModelDescriptor> _matcher = null;

  public AlwaysAnalyzeFunctionsProvider() {
    List<IElementInfo> elements = UTableViewer.decodePrefStoreDescriptor(
      FAGlobalProperties.INSTANCE.getTestConfigPropertyString(UFlowAnalysisPreferences.getAlwaysAnalyzeFunctions(), null, null), false);
    _modelBuilder = new ModelersBuilder<IModelDescriptor>(new IModelInterpreter[0]);
    // The factory ignores methodInfo, so every method from the preference gets the same kind of
    // descriptor: aspect FUNCTIONS_TO_ANALYZE with both flags false.
    UElementInfo.addModelsFromPreferenceStore(elements, _modelBuilder, FAExtensions.getXmlModelElementFactory(), new UElementInfo.ICustomMethodDescriptorFactory() {
      @Override
      public IModelDescriptor create(ElementInfo methodInfo) {
        return new ModelMethodDescriptor(ModelAspectId.FUNCTIONS_TO_ANALYZE, false, false);
      }
    });
  }

  public AbstractMethodMatcher<IModelDescriptor> getFunctionsToAnalyzeMatcher() {
    // Built on the first request; later calls return the same matcher instance.
    if (_matcher == null) {
      _matcher = _modelBuilder.getModeler(ModelAspectId.FUNCTIONS_TO_ANALYZE);
    }
    return _matcher;
  }

  public IModelMethod[] getAlwaysAnalyzeFunctions() {
    // If the builder returns null, the lookup repeats on every call, because null also marks the
    // not-yet-computed state.
    if (_alwaysAnalyzeFunctions == null) {
      _alwaysAnalyzeFunctions = _modelBuilder.getDefinedModelMethods(ModelAspectId.FUNCTIONS_TO_ANALYZE);
    }
    return _alwaysAnalyzeFunctions;
  }

}
