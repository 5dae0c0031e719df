/*
 * Minimal rule description that carries only an identifier; every other getter returns null, 0,
 * false, char 0 or an empty map.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.configuration.api.rules.IRuleDescriptionBody;
import com.ellelia.xtest.configuration.api.rules.RuleScope;

import java.util.HashMap;
import java.util.Map;

public class DummyRuleDescription implements IRuleDescription {

  private final String _id;

  /**
   * Each dot in the id becomes the separator, so "a.b.c" with '-' becomes "a-b-c"; the separator
   * itself is not kept.
   */
  public DummyRuleDescription(String id, char separator) {
    _id = id.replace('.', separator);
  }

  @Override
  public String getAnalyzerId() {
    return null;
  }

  public Map<String, String> getAttributes() {
    return null;
  }

  public IRuleDescriptionBody getBody() {
    return null;
  }

  public String getCategoryId() {
    return null;
  }

  @Override
  public Map<String, String> getDefaultParameters() {
    // A new empty map on each call, unlike the other getters here, which return null.
    return new HashMap<String, String>();
  }

  public String getHeader() {
    return null;
  }

  public String getProviderId() {
    return null;
  }

  @Override
  public String getRuleId() {
    return _id;
  }

  public RuleScope getScope() {
    return null;
  }

  @Override
  public char getSeparator() {
    return (char) 0;
  }

  public int getSeverity() {
    return 0;
  }

  public boolean hasQuickfix() {
    return false;
  }

}
