/*
 * Security variant of the extendable buffer-reading overflow rule. It plugs in the C++ security
 * extension strategy and the tainted-size dumper, and reports with the tainted-data message. It
 * also adds test-config security parameters to the map it inherits.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.backward.array.presentation.TaintedSizeDumpingContext;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.cpp.core.utils.RuleParametersUtils;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class SecurityBufferReadingOverflowRule extends ExtendableBufferReadingOverflowRule {

	public SecurityBufferReadingOverflowRule(String sAnalyzerId, IRuleDescription description) {
		super(sAnalyzerId, description, new CppSecurityGetExtensionStrategy(), TaintedSizeDumpingContext.DUMPER,
				com.ellelia.flowanalysis.common.core.rules.Messages.TAINTED_DATA);
	}

	@Override
	protected ParameterizableMap getRuleParametersMap() {
		final ParameterizableMap result = super.getRuleParametersMap();
		// The false, false arguments mean neither the validating-methods list nor the
		// numerical-data flag is read.
		RuleParametersUtils.setDefaultCtestSecurityParameters(this, result, false, false);
		return result;
	}

}
