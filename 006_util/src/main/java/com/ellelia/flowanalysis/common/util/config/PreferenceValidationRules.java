/*
 * Supplies preference validation rules in which one regular-expression rule lets any key beginning
 * with "flowanalysis." take any value; the preferences argument is not read and no messages are
 * given.
 */
package com.ellelia.flowanalysis.common.util.config;

import com.ellelia.xtest.configuration.api.IPreferenceValidationRules;

import java.util.Properties;

public class PreferenceValidationRules implements IPreferenceValidationRules {
  /*
   * (non-Javadoc)
   *
   * @see com.ellelia.xtest.configuration.api.IPreferenceValidationRules#getRules(java.util.Properties)
   */
  @Override
  public Properties getRules(@SuppressWarnings("unused") Properties preferences) {
    final Properties rules = new Properties();
    // all settings starting with flowanalysis. are free text
    rules.setProperty("$REGEXP{flowanalysis\\..*}", "$ANY");
    return rules;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ellelia.xtest.configuration.api.IPreferenceValidationRules#getMessages(java.util.Properties)
   */
  @Override
  public Properties getMessages(@SuppressWarnings("unused") Properties preferences) {
    // No custom validation messages, so an empty set is returned.
    return new Properties();
  }
}
