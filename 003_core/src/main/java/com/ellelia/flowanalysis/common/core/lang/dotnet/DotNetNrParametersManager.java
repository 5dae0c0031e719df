/*
 * .NET null-reference parameter manager that keeps the base handling of null returners and the as
 * operator, and answers every createNullNotAcceptors call with the shared FalseMethodMatcher
 * instance.
 */
package com.ellelia.flowanalysis.common.core.lang.dotnet;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

public class DotNetNrParametersManager extends DotNetBaseParametersManager {

	public DotNetNrParametersManager(ParameterizableMap parameterizableMap) {
		super(parameterizableMap);
	}
	
	
	@Override
	public AbstractMethodMatcher<IMethodDescriptor> createNullNotAcceptors() {
		return FalseMethodMatcher.INSTANCE_IMODEL_METHOD_DESC;
	}
}
