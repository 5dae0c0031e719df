/*
 * Declares the stream-flags rule: it supplies the message texts from shared Messages constants and
 * builds a StreamFlagsRuleEnforcer from the bd-pb-streamflags.xml model stream.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.LinkedHashMap;

public class StreamFlagsRule extends Rule {
	public StreamFlagsRule(String sAnalyzerId,
			IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription, new LinkedHashMap());
	}

	public String[] getErrorMessagePatterns() {
		return new String[] {com.ellelia.flowanalysis.common.core.rules.Messages.STREAM_FLAGS_MESSAGE};
	}

	public String getDefaultCauseMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.PATH_START_POINT;
	}

	public String getDefaultPointMessage() {
		return com.ellelia.flowanalysis.common.core.rules.Messages.STREAM_FLAGS_POINT;
	}

	public boolean usesViolationValidation() {
		return false;
	}

	/**
	 * The anonymous subclass overrides getDescriptor to return this rule, so the enforcer reads
	 * its message patterns and other descriptor data from StreamFlagsRule.
	 */
	public IRuleEnforcer getEnforcer(final ParameterizableMap params) {
		final IRuleEnforcer enforcer = new StreamFlagsRuleEnforcer(
			CppCSFARuleStrategy.getModelStream("bd-pb-streamflags.xml"), params) {
			public IRuleDescriptor getDescriptor() {
				return StreamFlagsRule.this;
			}
		};
		return enforcer;
	}

}
