/*
 * Defines the C++ rule for wrapper escapes, supplying its four message patterns and its default
 * cause and point texts. getEnforcer builds the shared WrapperEscapeRuleEnforcer from the
 * "bd-pb-wrapesc.xml" model, the call parameters and the C++ const char pointer type. The enforcer
 * reports this rule as its descriptor. It rejects pointer types whose element type is a function
 * pointer.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.WrapperEscapeRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.cpp.core.language.CppFunctionPointerGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.LinkedHashMap;

public class WrapperEscapeRule extends Rule {
	
	/**
	 * Names the primitive looked up in CppLanguage; getEnforcer turns it into the const char
	 * pointer type passed to the enforcer.
	 */
	public final static String CHAR = "char";

	public WrapperEscapeRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		// The base class receives an empty insertion-ordered map as its third argument.
		super(sAnalyzerId, ruleDescription, new LinkedHashMap<String, String>());
	}

	@Override
	public String[] getErrorMessagePatterns() {
		return new String[] {Messages.WRAPPER_ESCAPE_MESSAGE0, Messages.WRAPPER_ESCAPE_MESSAGE1, Messages.WRAPPER_ESCAPE_MESSAGE2, Messages.WRAPPER_ESCAPE_MESSAGE3 };
	}

	public String getDefaultCauseMessage() {
		return Messages.WRAPPER_ESCAPE_CAUSE;
	}

	public String getDefaultPointMessage() {
		return Messages.WRAPPER_ESCAPE_POINT;
	}
	
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		// Each call opens a fresh model stream and creates a new enforcer instance.
		return new WrapperEscapeRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-wrapesc.xml"), params, CppLanguage.get().findPrimitive(CHAR).getConstType().getPointerType()) {
			public IRuleDescriptor getDescriptor() {
				return WrapperEscapeRule.this;
			}
			
			@Override
			protected boolean isGoodPointerType(IModelGeneralType type) {
				// Returns false only when the element type is a CppFunctionPointerGeneralType, and
				// true for every other pointer type.
				return !(type.getElementType() instanceof CppFunctionPointerGeneralType);
			}
		};
	}

}
