/*
 * Sets up a one-path check for a builder object that is created, then changed, then converted to a
 * string, in that order. The model streams given to the constructor are kept and passed to a new
 * enforcer on each getEnforcer call, together with three model aspects and matching step labels.
 * Two tracked-variable captions are fixed when the rule is constructed.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.forward.CallMethodsSequenceOnePathRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;
import java.util.LinkedHashMap;

public abstract class ChangeSBStateBeforeToStringOnePathRule extends Rule
{
  /**
   * Holds the model input streams as given; every enforcer this rule creates receives this same
   * array.
   */
  private InputStream[] _modelUrls = null;

  public ChangeSBStateBeforeToStringOnePathRule(String sAnalyzerId, IRuleDescription ruleDescription,
      InputStream[] modelUrls)
  {
    super(sAnalyzerId, ruleDescription, createTrackedVariablesMessages());

    _modelUrls = modelUrls;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params)
  {
    class ChangeStringBuilderStateBeforeToStringOnePathRuleEnforcer extends
        CallMethodsSequenceOnePathRuleEnforcer
    {
      public ChangeStringBuilderStateBeforeToStringOnePathRuleEnforcer(ParameterizableMap parameters,
          IRuleDescriptor descriptor, InputStream[] modelUrls)
      {
        // The aspects and the labels are paired by position, so both arrays must stay in the same
        // order as the expected call sequence.
        super(parameters, descriptor, modelUrls, new ModelAspectId[] {
                ModelAspectId.SB_CREATION_MODEL,
                ModelAspectId.SB_CHANGE_STATE_MODEL,
                ModelAspectId.TO_STRING_ON_SB_MODEL},
              new String[] {"SBCreation", "SBChangeState", "SBToString"});
      }
    }

    return new ChangeStringBuilderStateBeforeToStringOnePathRuleEnforcer(params, this, _modelUrls);
  }

  /**
   * This must be static because it runs inside the super constructor's argument list, before any
   * instance field is set.
   */
  private static LinkedHashMap<String, String> createTrackedVariablesMessages()
  {
    LinkedHashMap<String, String> trackedVariablesMessages = new LinkedHashMap<String, String>();
    // LinkedHashMap keeps insertion order, so the created-objects caption always comes before the
    // changed-objects caption.
    trackedVariablesMessages.put("Tracked variables", Messages.ChangeSBStateBeforeToString_CREATED_OBJECTS);
    trackedVariablesMessages.put("Tracked variables 1", Messages.ChangeSBStateBeforeToString_CHANGED_OBJECTS);

    return trackedVariablesMessages;
  }
}
