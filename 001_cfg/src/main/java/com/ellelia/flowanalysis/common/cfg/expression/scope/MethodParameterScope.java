/*
 * Holds a method's formal parameters as a scope with no enclosing scope, and writes and reads them
 * like the catch-clause scope. The nested factory turns parallel arrays of parameter types and
 * names into Parameter objects bound to the scope; subclasses can override its hooks to adjust
 * each type or supply flags. The scope constructor calls the factory, so parameters exist once
 * construction finishes, unless no factory is given, in which case the array stays null.
 */
package com.ellelia.flowanalysis.common.cfg.expression.scope;

import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.ArrayList;
import java.util.List;

public class MethodParameterScope extends ParameterScope
{
	// Members
	private static final long serialVersionUID = 1L;

	private IParameter[] _aParameters;
	
	// to be used when reading from CFG format
	public MethodParameterScope()
	{
	}

	public MethodParameterScope(IModelMethod localsContainer, MethodParametersFactory parametersFactory)
	{
		super(localsContainer, null);
		// With a null factory, _aParameters stays null, so getParameters and getMembers return
		// null until readScope fills it.
		if (parametersFactory != null)
			_aParameters = parametersFactory.createParameters(this);
	}
	
	@Override
    public IParameter[] getParameters()
	{
		return _aParameters;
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
		// Read before super.readScope, so the base class can reattach each loaded parameter to
		// this scope.
		_aParameters = reader.readExpressionArray(_PARAMS, IParameter.class);
		super.readScope(reader);
	}
	
	public static class MethodParametersFactory
	{
		public MethodParametersFactory(IModelMethod method)
		{
			this(method.getParameterGeneralTypes(), method.getParameterNames());
		}
		
		public MethodParametersFactory(IModelGeneralType[] generalTypes, String[] parameterNames)
		{
			_parameterTypes = generalTypes;
			_parameterNames = parameterNames;
		}
		
		public IParameter[] createParameters(MethodParameterScope parameterScope)
		{
			// A method with no parameters gets the shared empty constant instead of a new array.
			if (_parameterTypes.length == 0) {
				return IParameter.EMPTY;
			}
			final List<IParameter> parameters = new ArrayList<IParameter>();
			// Names are read at the same positions as types, so the names array must be at least
			// as long as the types array.
			final int regularParamsCount = _parameterTypes.length;
			for (int i = 0; i < regularParamsCount; i++) {
				// Each parameter gets its position i, so for parameters (int a, String b), b gets
				// index 1.
				parameters.add(new Parameter(convertParameterType(_parameterTypes[i]), 
						_parameterNames[i], parameterScope, getParameterFlags(_parameterTypes[i]), i));
			}
			return parameters.toArray(IParameter.EMPTY);
		}
		
		protected IModelGeneralType convertParameterType(IModelGeneralType type)
		{
			return type;
		}

		/**
		 * Default hook returns no flags; subclasses may derive flags from the parameter type.
		 */
		protected long getParameterFlags(IModelGeneralType type)
		{
			return 0;
		}
		
		protected final IModelGeneralType[] _parameterTypes;
		protected final String[] _parameterNames;
	}
	
	private static final String _PARAMS = "params"; //$NON-NLS-1$
}
