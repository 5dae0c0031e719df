/*
 * Supplies null pointer analysis with its settings, read from a ParameterizableMap passed in at
 * construction. Subclasses provide two matchers: one for methods that may return null, and one for
 * methods that fail when the object they are called on is null. They can build these through
 * createMatcher. The class itself turns the configured null-checking methods into a matcher, reads
 * the null-comparison flag and builds the method visibility threshold. Each of these is looked up
 * in the map again on every call.
 */
package com.ellelia.flowanalysis.common.core.rules.npe;

import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.rules.IMethodVisibilityThreshold;
import com.ellelia.flowanalysis.common.core.rules.MethodVisibilityThreshold;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.ElementInfo;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.NullCheckerModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.PropertyInfo;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;

import java.util.List;

/**
 * General configuration for null pointer analysis.
 */
public abstract class NullPointerRuleParametersManager {

  /**
   * Holds the rule parameters; every setting below is read from here by key at call time rather
   * than cached in fields.
   */
  protected ParameterizableMap _parameterizableMap;

  public NullPointerRuleParametersManager(ParameterizableMap parameterizableMap) {
    _parameterizableMap = parameterizableMap;
  }

  /**
   * method that returns all matchers for all models for methods, that might return null
   */
  public abstract AbstractMethodMatcher<ModelMethodDescriptor> createNullReturnersMatcher();

  /**
   * method that returns all matchers for all models for methods, that will throw exception if called on object,
   * which is null
   */
  public abstract <T extends IMethodDescriptor> AbstractMethodMatcher<T> createNullNotAcceptors();

  /**
   * Creates a modeler builder with no interpreters and loads into it the models described by
   * elements for the given aspect, using the XML model element factory. It then returns the
   * modeler registered under that same aspect id.
   */
  protected <T extends IModelDescriptor> AbstractMethodMatcher<T> createMatcher(
      List<IElementInfo> elements, ModelAspectId modelAspectId) {
    IModelersBuilder<T> modelersBuilder = new ModelersBuilder<T>(new IModelInterpreter[0]);

    UElementInfo.addModelsFromPreferenceStore(elements, modelersBuilder, modelAspectId,
        FAExtensions.getXmlModelElementFactory());

    return modelersBuilder.getModeler(modelAspectId);
  }

  public boolean canNullCheckCanBeSourceOfNull() {
    // Reads the boolean parameter "checkNullComparisons".
    return _parameterizableMap.getBooleanValue("checkNullComparisons");
  }

  /**
   * Combines the "visibilityThresholdEnabled" flag and the "visibilityThreshold" string into a
   * threshold, with the private threshold passed as the default.
   */
  public IMethodVisibilityThreshold createMethodVisibilityTreshold() {
    IMethodVisibilityThreshold defaultThreshold = MethodVisibilityThreshold.METHOD_VISIBILITY_THRESHOLD_PRIVATE;
    return MethodVisibilityThreshold.getMemberMethodVisibilityThreshold(
        _parameterizableMap.getBooleanValue("visibilityThresholdEnabled"),
        _parameterizableMap.getStringValue("visibilityThreshold"), defaultThreshold);
  }

  public AbstractMethodMatcher<NullCheckerModelMethodDescriptor> createNullCheckersMatcher() {
    List<IElementInfo> nulCheckers = _parameterizableMap
        .getListValue("nullCheckingMethods");

    // Turns each configured entry into a NullCheckerModelMethodDescriptor under CUSTOM_NULL_CHECK,
    // carrying the boolean from its "valueReturnedWhenParameterIsNull" property.
    UElementInfo.ICustomMethodDescriptorFactory factory = new UElementInfo.ICustomMethodDescriptorFactory() {

      @Override
      public IModelDescriptor create(ElementInfo methodInfo) {
        PropertyInfo property = methodInfo
            .getProperty("valueReturnedWhenParameterIsNull");

        return new NullCheckerModelMethodDescriptor(ModelAspectId.CUSTOM_NULL_CHECK,
            property.booleanValue());
      }
    };

    IModelersBuilder<NullCheckerModelMethodDescriptor> modelersBuilder = new ModelersBuilder<NullCheckerModelMethodDescriptor>(new IModelInterpreter[0]);

    // Unlike createMatcher, this overload takes the custom factory above so entries become
    // null-checker descriptors. The modeler is then fetched by the same CUSTOM_NULL_CHECK id the
    // descriptors were created with.
    UElementInfo.addModelsFromPreferenceStore(nulCheckers, modelersBuilder,
        FAExtensions.getXmlModelElementFactory(), factory);

    return modelersBuilder.getModeler(ModelAspectId.CUSTOM_NULL_CHECK);
  }

  public ParameterizableMap getParameterizableMap() {
    return _parameterizableMap;
  }
}
