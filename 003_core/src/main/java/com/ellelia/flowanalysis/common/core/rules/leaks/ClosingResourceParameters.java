/*
 * Resource leak parameters for closing resources, holding the method descriptor passed in. They
 * give the base class two flags, two model customizations and a string identifier. Each
 * customization maps an API id to its preferences key, one for close-resource models and one for
 * safe-method models. The interpreter adds the return-non-null model interpreters to the one from
 * the base class.
 */
package com.ellelia.flowanalysis.common.core.rules.leaks;

import com.ellelia.flowanalysis.common.core.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.flowanalysis.common.core.checker.rule.ResourceLeaksParameters;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.interpreters.CompositeModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.ResourceModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.UModelInterpreter;
import com.ellelia.xtest.common.UArrays;

public class ClosingResourceParameters extends ResourceLeaksParameters
{

  private final ResourceMethodDescriptor _resourceMethodDescriptor;

  public ClosingResourceParameters(ResourceMethodDescriptor resourceMethodDescriptor) {
    // The two anonymous customizations differ only in the model aspect and the preferences key
    // returned for a given API id.
    super(true, false, new ModelMethodsCustomization[] {
        new ModelMethodsCustomization(ModelAspectId.CLOSE_RESOURCE_MODEL) {
          @Override
          protected String getPreferencesKey(int apiId) {
            return UFlowAnalysisPreferences.getCloseMethodsPreferenceKey(apiId);
          }
        },
        new ModelMethodsCustomization(ModelAspectId.SAFE_METHOD_RESOURCE_MODEL) {
          @Override
          protected String getPreferencesKey(int apiId) {
            return UFlowAnalysisPreferences.getSafeMethodsPreferenceKey(apiId);
          }
        } },
        "com.ellelia.xtest.checker.flowanalysis.resources.apis");
    // Stored unchanged and handed out by getMemoryDescriptor.
    _resourceMethodDescriptor = resourceMethodDescriptor;
  }

  @Override
  public ResourceMethodDescriptor getMemoryDescriptor() {
    return _resourceMethodDescriptor;
  }

  @Override
  protected IModelInterpreter getInterpreter(ResourceModelInterpreter.IResourceMethodFilter exceptionalOpenings) {
    // The interpreters for the return-non-null aspect come first and the base interpreter is
    // appended after them, then all are wrapped in one composite.
    IModelInterpreter[] result = UModelInterpreter.getModelInterpreters(new ModelAspectId[] { ModelAspectId.RETURN_NON_NULL });
    return CompositeModelInterpreter.create((IModelInterpreter[])UArrays.add(result, super.getInterpreter(exceptionalOpenings),
        IModelInterpreter.class));
  }

  @Override
  protected IMethodDescriptor.LValueDescriptor getAffectedDescriptor() {
    // Always the AFFECTED lvalue descriptor, whatever method is being modeled.
    return IMethodDescriptor.LValueDescriptor.AFFECTED;
  }

}
