/*
 * Defines the composite rule for iterators used out of range. It pairs the "bd-co-itmod.xml" model
 * with CppDoNotAccessIteratorOutOfRangeRuleEnforcer and supplies the cause, point,
 * tracked-variable and extra important-point texts, plus two error patterns.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules.iterators;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.CppCSFARuleStrategy;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.Messages;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public class CppDoNotAccessIteratorOutOfRangeRule extends CompositeRule {
	/**
	 * Opened once when the rule is constructed, so every enforcer returned by getEnforcer receives
	 * this same array and stream.
	 */
	private final InputStream[] _modelUrls = new InputStream[]{
		CppCSFARuleStrategy.getModelStream("bd-co-itmod.xml")
	};
	
	public CppDoNotAccessIteratorOutOfRangeRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// An anonymous subclass with an empty body, so it behaves exactly like the base enforcer.
		return new CppDoNotAccessIteratorOutOfRangeRuleEnforcer(params, this, _modelUrls) {
		};
	}
	
	public String getDefaultCauseMessage() {
		return Messages.IteratorOutOfBoundsRule_CAUSE;
	}
	

	public String getDefaultPointMessage() {
		return Messages.IteratorOutOfBoundsRule_POINT;
	}
	
	@Override
	public String getTrackedVariablesMessage() {
		return Messages.IteratorOutOfBoundsRule_TRACKING_VARIABLES;
	}
	
	@Override
	public String getDefaultRuleAdditionalImportantPointMessage() {
		// The extra important-point text reuses the modified-container iterator usage message, not
		// an out-of-bounds one.
		return Messages.ModifiedContainerIteratorUsage_RULE;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// Two patterns, at indices 0 and 1, for the enforcer to pick from.
		return new String[]{Messages.IteratorOutOfBoundsRule_ERROR_MESSAGE_0,
			Messages.IteratorOutOfBoundsRule_ERROR_MESSAGE_1};
	}
}
