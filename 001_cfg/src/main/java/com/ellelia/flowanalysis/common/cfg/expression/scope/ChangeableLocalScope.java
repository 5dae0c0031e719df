/*
 * Mutable local-variable scope that collects variables in insertion order while a method's CFG is
 * being built, then turns into a read-only ROLocalScope when optimized. It cannot be written
 * directly, because processScope throws UnsupportedOperationException.
 */
package com.ellelia.flowanalysis.common.cfg.expression.scope;

import com.ellelia.flowanalysis.common.cfg.element.optimized.ROLocalScope;
import com.ellelia.flowanalysis.common.cfg.element.storage.IFAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class ChangeableLocalScope extends LocalScope
{
	// Members
	private static final long serialVersionUID = 1L;
	
	/**
	 * A LinkedHashSet keeps declaration order and ignores duplicates, so adding the same variable
	 * twice stores it once.
	 */
	private Set<IScopedVariable> _variables = new LinkedHashSet<IScopedVariable>();

	private boolean _isEmpty = false;
	
	public ChangeableLocalScope(IModelMethod localsContainer, VariableVisibilityScope enclosingScope)
	{
		super(localsContainer, enclosingScope);
	}

	@Override
	public IScopedVariable[] getMembers()
	{
		return (_variables != null) ? _variables.toArray(new IScopedVariable[_variables.size()]) : IScopedVariable.EMPTY;
	}
	
	public void clear()
	{
		_variables.clear();
	}
	
	@Override
	public VariableVisibilityScope getOptimizedScope(IFAElementsStorage storage)
	{
		// The enclosing chain is optimized in every case; a scope marked by setUnused is dropped,
		// and its optimized parent takes its place in the chain.
		VariableVisibilityScope result = storage.getOptimizedScope(getEnclosingScope());
		if (!_isEmpty)
		{
			// getMembers builds a fresh array from the set, so variables added after this call do
			// not appear in the returned scope's member array.
			result = new ROLocalScope(getMethod(), result, getMembers());
		}
		return result;
	}
	

	public void addVariable(IScopedVariable variable)
	{
		_variables.add(variable);
	}

	public void removeVariable(IScopedVariable variable)
	{
		_variables.remove(variable);
	}
	
	public void setUnused()
	{
		_isEmpty  = true;
	}
	
	public void setMembers(IScopedVariable[] aVariables)
	{
		// Replaces the set rather than clearing it; duplicate entries in the array collapse,
		// keeping the order of first occurrence.
		_variables = new LinkedHashSet<IScopedVariable>(Arrays.asList(aVariables));
	}
	
	@Override
	public void processScope(ICfgProcessor writer)
	{
		throw new UnsupportedOperationException();
	}
}
