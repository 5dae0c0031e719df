/*
 * Composite rule that runs a plain CppThreadUnwantedFunctionCallEnforcer over the
 * bd-trs-thrtss.xml model, so the default-constructor setting stays as the base class defines it,
 * and supplies its own point message and message pattern plus the shared data race cause.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppThreadCreatesTss extends CompositeRule {

	public CppThreadCreatesTss(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new CppThreadUnwantedFunctionCallEnforcer(params, this, CppCSFARuleStrategy
				.getModelStream("bd-trs-thrtss.xml"));
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.THREAD_CREATES_TSS_POINT_MESSAGE;
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.THREAD_DATA_RACE_CAUSE;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// A single pattern, read at index 0.
		return new String[] {
				Messages.THREAD_CREATES_TSS_MESSAGE
		};
	}
}
