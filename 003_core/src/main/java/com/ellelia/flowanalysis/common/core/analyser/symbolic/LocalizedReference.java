package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IReferenceVisitor;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * An abstraction of a reference to a simple variable: either a local variable of some method or
 * a global variable.
 */
public abstract class LocalizedReference
{

	/**
	 * Chooses the table holding this variable; GLOBAL_VARIABLES_IDENTIFIER marks globals.
	 */
	private final int _simpleLValueTableIdentifier;

	protected LocalizedReference(int simpleLValueTableIdentifier)
	{
		_simpleLValueTableIdentifier = simpleLValueTableIdentifier;
	}

	/**
	 * Returns the assignable expression containing <code>this</code> LocalizedReference.
	 */
	public ISimpleLValue getSimpleLValue()
	{
		// The base class has no lvalue and returns null; subclasses may override.
		return null;
	}

	/**
	 * Returns the ID of the flat lValue table containing <code>this</code> LocalizedReference.
	 */
	public int getSimpleLValueTableIdentifier()
	{
		// Equal to GLOBAL_VARIABLES_IDENTIFIER for globals.
		return _simpleLValueTableIdentifier;
	}

	/**
	 * Dispatches to the visitor method matching the concrete reference kind.
	 */
	public abstract void accept(IReferenceVisitor visitor);

	/**
	 * Obtains the region behind <code>this</code> LocalizedReference which is the target of
	 * the reference in context of given {@link PathSimulationState} instance.
	 */
	public abstract Region getRegion(PathSimulationState simulationState);

	/**
	 * Returns the method to which <code>this</code> local variable reference is bound.
	 */
	public IModelMethod getMethod()
	{
		// Returns null in the base class, which fits global variables that belong to no method.
		return null;
	}

	/**
	 * Binds the region to this variable inside the given method's flat variable set.
	 */
	public abstract void setRegion(SliceEnvironment.FlatMethodVariables flatMethodVariables, Region region);

	/// Constants

	/**
	 * A magic constant identifying the table of global variables.
	 */
	public final static int GLOBAL_VARIABLES_IDENTIFIER = -1;

}
