/*
 * Root of the scope hierarchy: each scope links to its enclosing scope and to its owning method,
 * which is stored as a model identifier and resolved on demand. Subclasses supply the members,
 * which the base class uses for name lookup, printing and rebinding variables after a read.
 * Writing and reading go through processor objects keyed by fixed field names. readScope restores
 * the enclosing link and the method, then sets each member's scope to this object, so subclasses
 * must load their members before calling it.
 */
package com.ellelia.flowanalysis.common.cfg.expression.scope;

import com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.expression.INamedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.util.IStringConstants;

import java.io.Serializable;

public abstract class VariableVisibilityScope implements Serializable
{
	// Members
	private static final long serialVersionUID = 1L;

	private VariableVisibilityScope _enclosingScope = null;
	
	/**
	 * Kept as an identifier; getMethod resolves it to the model on each call.
	 */
	private IModelId<IModelMethod> _method;

	// for reading only
	public VariableVisibilityScope()
	{
	}
	
	protected VariableVisibilityScope(IModelMethod localsContainer, VariableVisibilityScope enclosingScope)
	{
		setEnclosingScope(enclosingScope);
		_method = ModelIdFactory.getModelIdentifier(localsContainer);
	}
	
	public final VariableVisibilityScope getEnclosingScope()
	{
		return _enclosingScope;
	}

	public final IModelMethod getMethod()
	{
		return _method.getModel();
	}

	public final void setMethod(IModelMethod method)
	{
		_method = ModelIdFactory.getModelIdentifier(method);
	}
	
	public abstract IScopedVariable[] getMembers();
	
	public VariableVisibilityScope getOptimizedScope(IFAElementsStorage storage)
	{
		// Replaces the parent with its optimized form in place and returns this same object; the
		// changeable local scope overrides this to return a different object.
		setEnclosingScope(storage.getOptimizedScope(getEnclosingScope()));
		return this;
	}
	
	/** Finds a named variable declared directly in this scope.
	 * @param name Name of the searched variable
	 * @return the variable with the given name, or null if not found
	 */
	public INamedVariable getMember(String name)
	{
		// Linear scan in member order: unnamed members are skipped and the first name match wins.
		// A null name matches nothing, because equals(null) is false.
		final IScopedVariable[] members = getMembers();
		for (int i = 0; i < members.length; i++)
		{
			final IScopedVariable variable = members[i];
			if (!(variable instanceof INamedVariable))
			{
				continue;
			}
			
			if (((INamedVariable)variable).getName().equals(name))
			{
				return (INamedVariable)variable;
			}
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		final IScopedVariable[] aVariables = getMembers();
		// One member per line, each followed by the separator constant; a scope with no members
		// yields an empty string.
		for (int i = 0; i < aVariables.length; i++) 
		{
			final IScopedVariable variable = aVariables[i];
			sb.append(variable.toString());
			sb.append(IStringConstants.LINE_SEPARATOR);
		}
		
		return sb.toString();
	}

	public void setEnclosingScope(VariableVisibilityScope enclosingScope)
	{
		_enclosingScope = enclosingScope;
	}
	
	public void processScope(ICfgProcessor writer)
	{
		writer.processScope(_enclosingScope, _ENCL_SCOPE);
		writer.processModelId(_method, _METHOD);
	}
	
	public void readScope(ICfgReadProcessor reader)
	{
		_enclosingScope = reader.readScope(_ENCL_SCOPE);
		_method = reader.readModel(_METHOD);
		// Runs after the base fields are read; getMembers must already return the subclass's
		// loaded members at this point.
		for (IScopedVariable variable : getMembers())
		{
			variable.setScope(this);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Keeps identity equality and hash, so two scopes with the same members stay distinct.
		return super.equals(obj);
	}
	
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
	
	private static final String _METHOD = "method"; //$NON-NLS-1$

	private static final String _ENCL_SCOPE = "enclScope"; //$NON-NLS-1$

}
