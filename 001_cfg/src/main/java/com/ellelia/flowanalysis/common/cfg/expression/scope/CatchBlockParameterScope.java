/*
 * Models the scope a catch clause opens, whose constructor creates a single parameter for the
 * caught exception, and writes it to and reads it back from the CFG format. Writing emits the
 * inherited enclosing scope and method, then the parameter array. Reading loads the parameter
 * array first, so the inherited read step can bind each parameter back to this scope.
 */
package com.ellelia.flowanalysis.common.cfg.expression.scope;

import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public final class CatchBlockParameterScope extends ParameterScope {
	
	// Members
	private static final long serialVersionUID = 1L;

	private IParameter[] _aParameters = null;
	
	// for reading from CFG format
	public CatchBlockParameterScope()
	{
	}

	public CatchBlockParameterScope(IModelMethod localsContainer, VariableVisibilityScope enclosingScope, IModelGeneralType exceptionType, String sExceptionName)
	{
		super(localsContainer, enclosingScope);
		// This scope is passed as the parameter's owner, and 0 as the last argument, which is the
		// slot the method-parameter factory fills with each parameter's position.
		_aParameters = new IParameter[] { new Parameter(exceptionType, sExceptionName, this, 0) };
	}

	@Override
	public IParameter[] getParameters()
	{
		return _aParameters;
	}
	
	public IParameter getParameter()
	{
		// Assumes the array holds at least one entry, as the constructor guarantees; an array read
		// back from the format is not checked here.
		return _aParameters[0];
	}
	
	@Override
	public void processScope(ICfgProcessor writer)
	{
		super.processScope(writer);
		writer.processExprArray(_aParameters, _PARAMS); 
	}
	
	@Override
	public void readScope(ICfgReadProcessor reader)
	{
		// Must come before super.readScope, which walks getMembers(), meaning this array, to set
		// each parameter's scope to this object.
		_aParameters = reader.readExpressionArray(_PARAMS, IParameter.class);
		super.readScope(reader);
	}
	
	private static final String _PARAMS = "params"; //$NON-NLS-1$
}
