/*
 * Null test on a value; its meaning comes entirely from the constraint type given at construction.
 */
package com.ellelia.flowanalysis.common.language.models;

public class LValueNullConstraint implements ILValueConstraint {
	
	private final ILValueConstraint.ILValueConstraintType _type;
	
	public LValueNullConstraint(final ILValueConstraint.ILValueConstraintType type) {
		_type = type;
	}
	
	@Override
	public ILValueConstraint.ILValueConstraintType getType() {
		return _type;
	}
}
