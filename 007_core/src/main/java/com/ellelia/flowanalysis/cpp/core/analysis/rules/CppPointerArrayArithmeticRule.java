/*
 * Rule that checks pointer and array arithmetic with an ArrayOverflowRuleEnforcer built from the
 * array model. Its message patterns depend on a global legacy-messages setting for this rule id,
 * and it adds three boolean parameters read from the test configuration.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.rule.ArrayOverflowRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.ArrayOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppPointerArrayArithmeticRule extends ArrayOverflowRule {

	private ParameterizableMap _parametersMap = null;

	public CppPointerArrayArithmeticRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// The last argument is passed as true, in contrast to the rules that build other
		// enforcers.
		return new ArrayOverflowRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"), //$NON-NLS-1$
		    params, this, true);
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.PTRARR_POINT;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// In the legacy set, positions 0 and 2 hold empty strings and PTRARR_MESSAGE_4 sits at
		// position 4; in the new set it sits at position 2.
		if (FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(getRuleDescription().getRuleId())) {
			return new String[] {
					"", Messages.PTRARR_MESSAGE_1, //$NON-NLS-1$
					"", //$NON-NLS-1$
					Messages.PTRARR_MESSAGE_3, Messages.PTRARR_MESSAGE_4
			};
		} else {
			return new String[] {
					Messages.PTRARR_MESSAGE_NEW_0, Messages.PTRARR_MESSAGE_NEW_1, Messages.PTRARR_MESSAGE_4,
			};
		}
	}

	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// The map is built and extended only once, and later calls return the same instance.
		if (_parametersMap != null) {
			return _parametersMap;
		}

		_parametersMap = super.getRuleParametersMap();

		// Each of the three boolean parameters is read from the test configuration into the cached
		// map.
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "allowPointerArithmeticOnNonArrays"); //$NON-NLS-1$
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "reportOnOneElementBeyondAllocation"); //$NON-NLS-1$
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "violateOnArrayAccessInsideStructure"); //$NON-NLS-1$

		return _parametersMap;
	}

}
