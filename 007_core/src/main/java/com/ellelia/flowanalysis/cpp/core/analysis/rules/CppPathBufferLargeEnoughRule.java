/*
 * Rule that checks path buffers are large enough, enforced by a NewBufferOverflowRuleEnforcer
 * built from the path-buffer and array models. A maxPathLength parameter sets the length limit,
 * and violations are shown only through their important points.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.rule.ArrayOverflowRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.NewBufferOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppPathBufferLargeEnoughRule extends ArrayOverflowRule {

	/**
	 * Key of the integer parameter read both from the test configuration and from the parameters
	 * passed to getEnforcer.
	 */
	public static final String MAX_PATH_LENGTH_PARAM = "maxPathLength"; //$NON-NLS-1$

	/**
	 * Built lazily on the first getRuleParametersMap call and reused afterwards.
	 */
	private ParameterizableMap _parametersMap = null;

	public CppPathBufferLargeEnoughRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	public String getDefaultPointMessage() {
		return Messages.PATHBUF_PointMessage;
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] {
			Messages.PATHBUF_ViolationMessage,
		};
	}

	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// A negative maximum path length means no limit
		final int maxPathLength = (params.getIntegerValue(MAX_PATH_LENGTH_PARAM) >= 0 ? params.getIntegerValue(MAX_PATH_LENGTH_PARAM) : Integer.MAX_VALUE);

		return new NewBufferOverflowRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-pathbuf.xml"), //$NON-NLS-1$
				CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"), params, this, maxPathLength) { //$NON-NLS-1$

			@Override
			public IPresentationProvider getPresentationProvider(IViolation violation) {
				// The presentation is built from the violation's important points alone, with null
				// as the third argument.
				return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null);
			}

		};
	}

	@Override
	protected ParameterizableMap getRuleParametersMap() {
		// The test-configuration parameter is added only once, when the map is first built.
		if (_parametersMap == null) {
			_parametersMap = super.getRuleParametersMap();
			RuleTestConfigParamsReader.addIntegerParamFromTestConfig(this, _parametersMap, MAX_PATH_LENGTH_PARAM);
		}

		return _parametersMap;
	}

}
