/*
 * Checks that equals returns false when its single parameter is set to null, which is the value
 * the base enforcer's simulation assigns to the parameter.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

public abstract class EqualsNullRuleEnforcer extends EqualsRuleEnforcer
{

	protected EqualsNullRuleEnforcer(ParameterizableMap params) 
	{
		// false is the return value every analysed path must produce.
		super(params, false);
	}
	
	@Override
	protected IExpression getParameterExpression(IModelMethod method) {
		return NullReference.INSTANCE;
	}

}
