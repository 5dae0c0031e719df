/*
 * Integer-kind test on a value with two shared instances: INSTANCE_TRUE is not negated and prints
 * "is int", INSTANCE_FALSE is negated and prints "not is int".
 */
package com.ellelia.flowanalysis.common.language.models;

public class LValueIntegerConstraint implements ILValueConstraint {

	private LValueIntegerConstraint(boolean negated) {
		_negated = negated;
	}
	
	@Override
	public ILValueConstraint.ILValueConstraintType getType() {
		// TODO - not implemented
		return null;
	}
	
	public boolean isNegated() {
		return _negated;
	}
	
	private final boolean _negated;
	
	public static LValueIntegerConstraint INSTANCE_TRUE = new LValueIntegerConstraint(false);
	public static LValueIntegerConstraint INSTANCE_FALSE = new LValueIntegerConstraint(true);
	
	public static String _presentation = "is int";
	
	@Override
	public String toString() {
		return (_negated ? "not " : "") + _presentation;
	}
}
