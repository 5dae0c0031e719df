/*
 * Defines the rule for reads of variables that were not explicitly initialized and supplies its
 * message texts. getEnforcer builds an anonymous NotExplicitInitializedUsageRuleEnforcer that
 * reports this rule as its descriptor and treats no type as a function pointer type. It takes its
 * address-of setting from reportOnAddressOfUsage.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class NotExplicitInitializedUsageRule extends Rule {
	public NotExplicitInitializedUsageRule (String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.NotInitializedUsage_SOURCE;
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.NotInitializedUsage_USAGE;
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
		// Read once when the enforcer is created and captured in a final local. A subclass
		// override of reportOnAddressOfUsage therefore fixes the value for that enforcer.
		final boolean bReportOnAddressOfUsage = reportOnAddressOfUsage();

		return new NotExplicitInitializedUsageRuleEnforcer(FAExtensions.getCfgLanguageTools().getDefaultValuesFactory(), parameters) {
			public IRuleDescriptor getDescriptor() {
				return NotExplicitInitializedUsageRule.this;
			}

			@Override
			protected boolean isFunctionPointerType(IModelGeneralType generalType) {
				return false;
			}
			
			@Override
			protected boolean reportOnAddressOfUsage()
			{
				return bReportOnAddressOfUsage;
			}

		};
	}

	/**
	 * Returns true by default. The method is public and not final, so a subclass can turn
	 * address-of reporting off.
	 */
	public boolean reportOnAddressOfUsage()
	{
		return true;
	}
	
	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { Messages.NotInitializedUsage_MESSAGE };
	}

	@Override
	public String getTrackedVariablesMessage() {
		return Messages.NotInitializedUsage_VALUE;
	}

}
