/*
 * Checks equals reflexivity by assigning the declaring type's this reference to the single
 * parameter and expecting a true result.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

public abstract class EqualsReflexiveRuleEnforcer extends EqualsRuleEnforcer 
{

	protected EqualsReflexiveRuleEnforcer(ParameterizableMap params) 
	{
		// true is the return value every analysed path must produce.
		super(params, true);
	}

	@Override
	protected IExpression getParameterExpression(IModelMethod method) 
	{
		// The this reference is built from the method's declaring type.
		return ThisReference.get(method.getDeclaringType());
	}

}
