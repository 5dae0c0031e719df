/*
 * Base for scopes whose members are exactly their parameters: getMembers is final and forwards to
 * getParameters, so name lookup, printing and rebinding on read all see the parameter array.
 */
package com.ellelia.flowanalysis.common.cfg.expression.scope;

import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public abstract class ParameterScope extends VariableVisibilityScope
{
	// Members
	private static final long serialVersionUID = 1L;

	// to be used when reading from CFG format
	protected ParameterScope()
	{
	}

	protected ParameterScope(IModelMethod localsContainer, VariableVisibilityScope enclosingScope)
	{
		super(localsContainer, enclosingScope);
	}
	
	@Override
	public final IScopedVariable[] getMembers()
	{
		return getParameters();
	}
	
	public abstract IParameter[] getParameters();
}
