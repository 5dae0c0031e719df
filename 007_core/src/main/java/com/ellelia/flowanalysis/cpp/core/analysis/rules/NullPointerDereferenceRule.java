/*
 * Configures the C++ null pointer dereference rule. It builds the rule's parameter map from the
 * test configuration and creates a CppNullPointerRuleEnforcer backed by CppNpeParametersManager.
 * The manager, an inner class, reads the same map and exposes the macro-skip and dynamic-cast
 * switches. It also builds two method matchers: one for null-returning methods and one for methods
 * whose parameters must not be null. Null returners come in two forms: nullReturners2, when
 * present in the map, takes precedence over the older nullReturners list, which is converted
 * through method patterns and a customizer. The method visibility threshold is delegated to
 * CppCSFARuleStrategy.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.checker.rule.AbstractNullPointerRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.checker.standards.UTableViewer;
import com.ellelia.flowanalysis.common.core.rules.IMethodVisibilityThreshold;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.npe.NullPointerRuleParametersManager;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.common.IVisitor;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.List;

public class NullPointerDereferenceRule extends AbstractNullPointerRule {

  /**
   * These keys are shared by getRuleParametersMap, which writes them, and CppNpeParametersManager,
   * which reads them, so renaming one side alone breaks the link.
   */
  public static final String DYNAMIC_CAST_CONVERSION_IS_SOURCE_OF_NULL = "dynamicCastIsSourceOfNull"; //$NON-NLS-1$
  public static final String NULL_RETURNERS = "nullReturners"; //$NON-NLS-1$
  public static final String NULL_RETURNERS_2 = "nullReturners2"; //$NON-NLS-1$

  public NullPointerDereferenceRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.NULL_POINTER_DEREFERENCE_RULE_POINT;
  }

  @Override
  protected String getDefaultNullCheckingMethodsValue() {
    return null;
  }

  /**
   * Each call wraps the given map in a new parameters manager and passes this rule to a new
   * enforcer.
   */
  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap parameterizableMap) {
    return new CppNullPointerRuleEnforcer(
        new CppNpeParametersManager(parameterizableMap),
        this);
  }

  @Override
  protected ParameterizableMap getRuleParametersMap () {
    ParameterizableMap rpp = super.getRuleParametersMap();

    // nullReturners2 is added only when the test configuration contains it. The manager's
    // containsKey test then switches to that form only when it was configured, while nullReturners
    // is always added.
    if(RuleTestConfigParamsReader.containsParamInTestConfig(this, NULL_RETURNERS_2)) {
      RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, rpp, NULL_RETURNERS_2, true);
    }
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, rpp, NULL_RETURNERS, false);
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, rpp, "nullNotAcceptors", true); //$NON-NLS-1$

    // These boolean switches are added under their literal names. skipChecksInMacro and the
    // dynamic-cast key are read back in the manager's constructor.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, rpp, "skipChecksInMacro"); //$NON-NLS-1$

    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, rpp, "exitInternalLinkageMethods"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, rpp, "exitGlobalMethods"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, rpp, DYNAMIC_CAST_CONVERSION_IS_SOURCE_OF_NULL);

    return rpp;
  }

  /**
   * The class is a non-static inner class, so an instance needs an enclosing rule, and getEnforcer
   * supplies it. Both switches are read once in the constructor, so later changes to the map are
   * not seen.
   */
  public class CppNpeParametersManager extends NullPointerRuleParametersManager {

    private final boolean _bSkipChecksInMacro;
    private final boolean _bDynamicCastCanSourceOfNull;

    public CppNpeParametersManager(ParameterizableMap parameterizableMap) {
      super(parameterizableMap);
      _bSkipChecksInMacro = parameterizableMap.getBooleanValue("skipChecksInMacro"); //$NON-NLS-1$
      _bDynamicCastCanSourceOfNull = parameterizableMap.getBooleanValue(DYNAMIC_CAST_CONVERSION_IS_SOURCE_OF_NULL);
    }

    public boolean shouldSkipChecksInMacro() {
      return _bSkipChecksInMacro;
    }

    public boolean isDynamicCastCanSourceOfNull() {
      return _bDynamicCastCanSourceOfNull;
    }

    public AbstractMethodMatcher<ModelMethodDescriptor> createNullReturnersMatcher() {
      // When nullReturners2 is present, the matcher is built straight from its element list for
      // RETURN_NULL_MODEL, and the older nullReturners list is ignored entirely.
      if (_parameterizableMap.containsKey(NULL_RETURNERS_2)) {
        final List<IElementInfo> elements = _parameterizableMap.getListValue(NULL_RETURNERS_2);
        return createMatcher(elements, ModelAspectId.RETURN_NULL_MODEL);
      } else {
        // This older path reads the list including non-active entries, through an unchecked cast
        // to a list of IElementInfo. The list is converted to MatchedMethodPattern objects, which
        // the customizer later applies to the modelers builder.
        final List<IElementInfo> elements = (List<IElementInfo>) _parameterizableMap.getListValueWithNonActive(NULL_RETURNERS);
        final MatchedMethodPattern[] nullReturners = UTableViewer.createMatchedMethodPatternsFromPrefStoreDescriptor(elements);
        IVisitor<IModelersBuilder<ModelMethodDescriptor>> customizer = new IVisitor<IModelersBuilder<ModelMethodDescriptor>>() {

          @Override
          public void visit(IModelersBuilder<ModelMethodDescriptor> object) {
            // Each pattern is applied with a RETURN_NULL_MODEL descriptor built with the flags
            // true and false.
            UModels.applyCustomizationToModelersBuilder(nullReturners, object,
                new ModelMethodDescriptor(ModelAspectId.RETURN_NULL_MODEL, true, false));

          }

        };

        // The customizer runs inside getModeler together with the raw map, so the patterns are
        // applied while the modeler is being built.
        return UModels.getModeler(ModelAspectId.RETURN_NULL_MODEL, customizer, _parameterizableMap.getMap());
      }
    }

    @Override
    public AbstractMethodMatcher<ModelMethodDescriptor> createNullNotAcceptors() {
      // The matcher starts from a ModelersBuilder with an empty interpreter array. Only the
      // PARAMETER_NON_NULL models added from the nullNotAcceptors list, through the XML model
      // element factory, contribute to it.
      final List<IElementInfo> nullNotAcceptors = _parameterizableMap.getListValue("nullNotAcceptors"); //$NON-NLS-1$
      IModelersBuilder<ModelMethodDescriptor> modelersBuilder = (IModelersBuilder) new ModelersBuilder(new IModelInterpreter[0]);

      UElementInfo.addModelsFromPreferenceStore(nullNotAcceptors, modelersBuilder,
          ModelAspectId.PARAMETER_NON_NULL, FAExtensions.getXmlModelElementFactory());
      return modelersBuilder.getModeler(ModelAspectId.PARAMETER_NON_NULL);
    }

    @Override
    public IMethodVisibilityThreshold createMethodVisibilityTreshold() {
      // The threshold is derived from the whole parameter map by CppCSFARuleStrategy.
      return CppCSFARuleStrategy.getNullPointerRuleMethodVisibilityThreshold(_parameterizableMap);
    }

  }

}
