/*
 * Defines a format-limit overflow rule that hands the analysis to an
 * IncorrectFormatOverflowRuleEnforcer built over the "bd-pbugs-overffmt.xml" model stream. The
 * anonymous enforcer subclass supplies the texts for defined, known-size and tainted indexes and
 * starts from an unbounded index interval. The outer class supplies the report message patterns
 * and the default cause and point messages. Each getEnforcer call builds a fresh enforcer with the
 * given parameters.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.ImportantValuesRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.backward.array.IncorrectFormatOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.util.IntegerInterval;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class IncorrectFormatLimits extends ImportantValuesRule {

	public IncorrectFormatLimits(String sAnalyzerId, IRuleDescription description) {
		// The two Messages constants go to the ImportantValuesRule superclass together with the
		// analyzer id and description.
		super(sAnalyzerId, description,
				Messages.BUFFER_WRITING_OVERFLOW_RULE_INDEX_VALUE,
				Messages.BUFFER_OVERFLOW_RULE_ARRAY_VALUE
				);
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new IncorrectFormatOverflowRuleEnforcer(
				CppCSFARuleStrategy.getModelStream("bd-pbugs-overffmt.xml"), params) {

			@Override
			public IRuleDescriptor getDescriptor() {
				// Returns the enclosing rule, so anything this enforcer reports refers back to
				// this rule's descriptor.
				return IncorrectFormatLimits.this;
			}

			@Override
			protected String getIndexDefinedMessage() {
				return Messages.BUFFER_READING_OVERFLOW_RULE_SOURCE_INDEX;
			}

			@Override
			protected String getArraySizeKnownMessage() {
				return Messages.BUFFER_OVERFLOW_RULE_SOURCE_ARRAY_SIZE;
			}

			@Override
			protected String getIndexTaintedMessage() {
				return Messages.BUFFER_READING_OVERFLOW_RULE_SOURCE_TAINTED_INDEX;
			}

			@Override
			protected IntegerInterval getInitialAllowedIndexesInterval() {
				// Starting from the infinite unsigned interval means no index is ruled out before
				// the enforcer narrows the range.
				return UIntegerInterval.INFINITE_INTERVAL;
			}
		};
	}

	@Override
	public String[] getErrorMessagePatterns() {
		// A new array is built on every call, so the two patterns are never shared between
		// callers.
		return new String[] { Messages.BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_BYTES, 
		                      Messages.BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_ELEMENTS };
	}

	@Override
	public String getDefaultCauseMessage() {
		return Messages.BUFFER_WRITING_OVERFLOW_RULE_SOURCE_INDEX;
	}
	
	@Override
	public String getDefaultPointMessage() {
		return Messages.BUFFER_OVERFLOW_RULE_POINT;
	}	
	
	@Override
	public boolean usesViolationValidation(){
		// Returning true opts this rule into violation validation.
		return true;
	}
}
