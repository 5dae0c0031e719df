/*
 * Describes the integer data loss rule and its messages. It adds the aggressiveMode flag from the
 * test configuration to its parameters. Its enforcer is an IntegerWrongValueEnforcer with only the
 * data-loss-conversion option turned on.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IntegerWrongValueEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Integer data loss rule: reports conversions from a longer
 * integer type to a shorter one that lose data.<br/>
 * 
 * The "aggressiveMode" flag is read from the test configuration.
 */
public class IntegerDataLossRule extends CompositeRule {
	
	public IntegerDataLossRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}
	
	public String getDefaultCauseMessage() { return Messages.PATH_START_POINT; }
	
	public String getDefaultPointMessage() { return Messages.INTEGER_DATA_LOSS_POINT; }
	
	public String[] getErrorMessagePatterns() { return new String[] { Messages.INTEGER_DATA_LOSS_MESSAGE }; }
	
	@Override
	protected String getTrackedVariablesMessage() {
		return Messages.INTEGER_DATA_LOSS_TRACKED_VAR;
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// Unlike a cached map, this reads the test configuration again on every call and adds
		// aggressiveMode to the map that the parent returns.
		ParameterizableMap result = super.getRuleParametersMap();
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "aggressiveMode");
		return result;
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		boolean shouldHandleDataLossConversion = true;
		// Of the four boolean options, only the fifth constructor argument, for data-loss
		// conversions, is true; the other three are passed as false.
		return new IntegerWrongValueEnforcer(params, this, false, false, shouldHandleDataLossConversion, false);
	}
	
}
