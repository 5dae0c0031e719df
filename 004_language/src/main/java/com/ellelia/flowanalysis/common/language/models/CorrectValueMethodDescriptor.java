package com.ellelia.flowanalysis.common.language.models;

import java.util.Map;

/**
 * Method descriptor that also carries value constraints for parameters and the return value.
 */
public class CorrectValueMethodDescriptor extends ModelMethodDescriptor
{
	private static final long serialVersionUID = -7122782392673638494L;

	/**
	 * Keyed by parameter index; indices with no entry have no constraint.
	 */
	private final Map<Integer, ILValueConstraint> _parametersConstraint;
	private final ILValueConstraint _returnValueConstraint;
	
	public CorrectValueMethodDescriptor( ModelAspectId aspect, LValueDescriptor[] parametersDescriptors,
		LValueDescriptor returnedValueDescriptor, LValueDescriptor thisValueDescriptor,
		Map<Integer, ILValueConstraint> parametersConstraint, ILValueConstraint returnValueConstraint ) {
		
		super( aspect, parametersDescriptors, returnedValueDescriptor, thisValueDescriptor );
		this._parametersConstraint = parametersConstraint;
		this._returnValueConstraint = returnValueConstraint;
	}

	/**
	 * Return constraint for given parameter. 
	 * 
	 * @param index Index of parameter.
	 * @return Returns constraint. If constraint is not defined, <code>null</code> is returned.
	 */
	public ILValueConstraint getParameterConstraint( int index ) {
		return _parametersConstraint.get( index );
	}
	
	/**
	 * Return constraint for return value.
	 * 
	 * @return Returns constraint. If constraint is not defined, <code>null</code> is returned.
	 */
	public ILValueConstraint getReturnValueConstraint() {
		return _returnValueConstraint;
	}
	
	@Override
	public boolean equals( final Object obj ) {
		if( !(obj instanceof CorrectValueMethodDescriptor) ) {
			return false;
		}
		// The return value constraint is left out of equality, so two descriptors differing only
		// in it compare equal; hashCode matches this.
		return super.equals( obj ) && this._parametersConstraint.equals( ((CorrectValueMethodDescriptor)obj)._parametersConstraint );
	}
	
	@Override
	public int hashCode() {
		// Combines the same fields equals uses, keeping equal objects' hashes equal.
		return 37 * super.hashCode() + _parametersConstraint.hashCode();
	}
	
}
