/*
 * Describes a rule whose id is "PreConditionFinder" and leaves every other descriptive field
 * unset. Its getters return null, zero, false, a zero char separator or an empty parameter map.
 */
package com.ellelia.flowanalysis.common.core.rules.parser;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.RuleScope;

import java.util.Collections;
import java.util.Map;

/**
 * Empty implementation of rule descriptor
 */
public class PreConditionDescription implements IRuleDescription {

  private static final String RULE_ID = "PreConditionFinder";



  @Override
  public String getRuleId() {
    return RULE_ID;
  }

  public String getCategoryId() {
    return null;
  }

  public String getProviderId() {
    return null;
  }

  @Override
  public String getAnalyzerId() {
    return null;
  }

  public String getHeader() {
    return null;
  }

  public int getSeverity() {
    return 0;
  }

  public RuleScope getScope() {
    return null;
  }

  public boolean hasQuickfix() {
    return false;
  }

  @Override
  public char getSeparator() {
    return 0;
  }

  public Map<String, String> getAttributes() {
    return null;
  }

  public IRuleDescriptionBody getBody() {
    return null;
  }

  /**
   * Unlike the other map getter, returns an empty map rather than null, so callers can iterate the
   * default parameters without a null check.
   */
  @Override
  public Map<String, String> getDefaultParameters() {
    return Collections.emptyMap();
  }
}
