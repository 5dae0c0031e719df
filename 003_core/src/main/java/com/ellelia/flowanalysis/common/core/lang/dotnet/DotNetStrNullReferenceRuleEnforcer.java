package com.ellelia.flowanalysis.common.core.lang.dotnet;

import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;

/**
 * Null reference analyser for dotnet that does not report on dereference.
 */
public class DotNetStrNullReferenceRuleEnforcer extends DotNetNullReferenceRuleEnforcer {

	/**
	 * Accepts only the string-null parameters manager, so its non-null parameter models are used.
	 */
	public DotNetStrNullReferenceRuleEnforcer(DotNetStrNullParametersManager paramManager, IRuleDescriptor ruleDescriptor) {
		super(paramManager, ruleDescriptor);
	}
	
	@Override
	protected boolean shouldReportOnDereference() {
		return false;
	}

}
