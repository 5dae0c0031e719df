/*
 * Adapts the generic sensitive-log rule to C++. It only supplies the C++-specific error message
 * pattern and a params class whose string matcher recognises C++ string types. All configuration
 * loading and enforcement are inherited from the base rule.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractSecuritySensitiveLogRule;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.CppStringMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * {@link CppSecuritySensitiveLogRule}规则类
 */
public class CppSecuritySensitiveLogRule extends AbstractSecuritySensitiveLogRule {

	public CppSecuritySensitiveLogRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	@Override
	protected AbstractSecuritySensitiveLogParams getRuleParams(ParameterizableMap params) {
		// A new params object is built on each call from the map passed in.
		return new CppSecuritySensitiveLogParams(params);
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] { com.ellelia.flowanalysis.common.core.rules.Messages.SECURITY_SENSLOG_MESSAGE_CPP };
	}

	/**
	 * 设置敏感数据规则的配置项
	 */
	private static class CppSecuritySensitiveLogParams extends AbstractSecuritySensitiveLogParams {

		public CppSecuritySensitiveLogParams(ParameterizableMap params) {
			super(params);
		}

		@Override
		public ITypeMatcher<IModelType> createStringTypeMatcher() {
			// The generic matcher is cast to the type the base class expects, so C++ string types
			// are the ones matched.
			return (ITypeMatcher) CppStringMatcher.INSTANCE;
		}
	}
}
