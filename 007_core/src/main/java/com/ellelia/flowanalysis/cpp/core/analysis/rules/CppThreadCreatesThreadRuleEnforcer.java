/*
 * Keeps the model-driven matching of CppThreadUnwantedFunctionCallEnforcer but switches off
 * reports on default constructors.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.io.InputStream;

public class CppThreadCreatesThreadRuleEnforcer extends CppThreadUnwantedFunctionCallEnforcer {

	/**
	 * Protected; CppThreadCreatesThreadRule creates it from the same package.
	 */
	protected CppThreadCreatesThreadRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor,
			InputStream model) {
		super(parameters, descriptor, model);
	}
	
	@Override
	protected boolean canReportOnDefaultConstructor() {
		return false;
	}
}
