/*
 * Defines a resource-leak rule whose allocator and closer methods come from two list parameters.
 * getRuleParametersMap registers the lists under the "allocators" and "typesAndClosers" keys.
 * getEnforcer reads them back and turns every entry into a resource model through
 * ResourceMethodDescriptorFactory. It then passes the filled builder to a
 * ResourceLeaksRuleEnforcer that reports this rule as its descriptor. Subclasses can override
 * getApiNote to change the note attached to every generated model.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.checker.standards.Messages;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.leaks.ResourceLeaksRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.leaks.ResourceParameters;
import com.ellelia.flowanalysis.common.language.models.ElementInfo;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.IXmlModelElementFactory;
import com.ellelia.flowanalysis.common.language.models.MethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.HashMap;
import java.util.Map;

/**
 * Resource leak rule with the list of closers and allocators defined in the rule.
 */
public class ParameterizableResourceLeaksRule extends AbstractResourceLeaksRule {
  
  /**
   * These keys are shared by getRuleParametersMap, which registers the lists, and getEnforcer,
   * which reads them, so a rename must keep both in step.
   */
  public static final String PARAM_RESOURCE_CLOSERS = "typesAndClosers";
  public static final String PARAM_RESOURCE_ALLOCATORS = "allocators";
  
  public ParameterizableResourceLeaksRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }
  
  protected String getClosersTableTitle() {
    return Messages.RESOURCE_CLOSERS;
  }

  protected String getAllocatorsTableTitle() {
    return Messages.RESOURCE_ALLOCATORS;
  }
  
  @Override
  public String getDefaultCauseMessage() {
    return Messages.LEAK_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;
  }
  
  @Override
  public String getDefaultPointMessage() {
    return Messages.LEAK_RULE_SHOW_ASSERTION_FAILS_MESSAGE;
  }
  
  @Override
  public String getTrackedVariablesMessage() {
    return Messages.LEAK_RULE_VALUE;
  }
  
  @Override
  public IRuleEnforcer getEnforcer(final ParameterizableMap params) {
    // fromMap is inherited; its dontReportAtApplicationTermination flag is copied into every
    // descriptor created below.
    final ResourceParameters ruleParams = fromMap(params);
    final IModelersBuilder<ModelMethodDescriptor> modelBuilder =
                                                                new ModelersBuilder<ModelMethodDescriptor>(new IModelInterpreter[0]);
    // The note is fetched once and shared by both descriptor factories.
    final String note = getApiNote();
    IXmlModelElementFactory xmlModelElementFactory = FAExtensions.getXmlModelElementFactory();
    // Allocators are registered under OPEN_RESOURCE_MODEL and closers under CLOSE_RESOURCE_MODEL,
    // both in the same builder the enforcer receives.
    UElementInfo.addModelsFromPreferenceStore(params.getListValue(PARAM_RESOURCE_ALLOCATORS), modelBuilder, xmlModelElementFactory,
        new ResourceMethodDescriptorFactory(note, ruleParams.dontReportAtApplicationTermination(), ModelAspectId.OPEN_RESOURCE_MODEL));
    UElementInfo.addModelsFromPreferenceStore(params.getListValue(PARAM_RESOURCE_CLOSERS), modelBuilder, xmlModelElementFactory,
        new ResourceMethodDescriptorFactory(note, ruleParams.dontReportAtApplicationTermination(), ModelAspectId.CLOSE_RESOURCE_MODEL));
    // The anonymous subclass makes getDescriptor return the outer rule instance, so findings are
    // attributed to this rule.
    return new ResourceLeaksRuleEnforcer(modelBuilder, ruleParams, params) {
      @Override public IRuleDescriptor getDescriptor() { return ParameterizableResourceLeaksRule.this; }
    };
  }
  
  /**
   * The returned text is stored under both "API" and "API_NOTE" in every generated descriptor.
   */
  protected String getApiNote() {
    return "Custom";
  }
  
  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] {Messages.ParameterizableResourceLeaksRule_Error_Message_Pattern};
  }
  
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap result = super.getRuleParametersMap();
    // Allocators are added before closers, and both go into the inherited map in place.
    RuleTestConfigParamsReader.addListParamFromTestConfig(this, result, PARAM_RESOURCE_ALLOCATORS, true);
    RuleTestConfigParamsReader.addListParamFromTestConfig(this, result, PARAM_RESOURCE_CLOSERS, true);
    return result;
  }
  
  /**
   * Each instance serves one aspect, open or close, and builds one ResourceMethodDescriptor per
   * configured method entry.
   */
  private static final class ResourceMethodDescriptorFactory implements UElementInfo.ICustomMethodDescriptorFactory {

    private final boolean _dontReportAtApplicationTermination;
    /**
     * Filled only in the constructor; the same map instance is passed to every descriptor this
     * factory creates.
     */
    private final Map<String,String> _props = new HashMap<String,String>(); 
    private final ModelAspectId _aspect;
    
    ResourceMethodDescriptorFactory(String note, boolean dontReportAtApplicationTermination, ModelAspectId aspect) {
      _aspect = aspect;
      _props.put("API", note); //$NON-NLS-1$
      _props.put("API_NOTE", note); //$NON-NLS-1$
      _dontReportAtApplicationTermination = dontReportAtApplicationTermination;
    }
    
    public IModelDescriptor create(ElementInfo methodInfo) {
      // The return-value and this-object effects come from the entry's own flags, and the
      // parameter descriptors from the entry's parameter list.
      return new ResourceMethodDescriptor(_aspect,
          UElementInfo.getParametersDescriptorsProvider(methodInfo),
          MethodDescriptor.getLValueDescriptor(methodInfo.affectsReturnedValue()),
          MethodDescriptor.getLValueDescriptor(methodInfo.affectsThisObject()),
          _props, _dontReportAtApplicationTermination, true);
    }
    
  }
  
}
