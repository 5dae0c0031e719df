/*
 * Configures the common tainted-data rule for Java by taking the base parameter map and adding the
 * Java default security parameters before enforcers are built from it.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CommonJavaTaintedDataRule extends CommonTaintedDataRule {

   public CommonJavaTaintedDataRule( String sAnalyzerId, IRuleDescription ruleDescription ) {
      super(sAnalyzerId, ruleDescription);
   }

   @Override
   protected ParameterizableMap getRuleParametersMap() {
      ParameterizableMap result = super.getRuleParametersMap();
      RuleParametersUtils.setDefaultJtestSecurityParametersForCommonTaintedRule(this, result);
      return result;
   }

}
