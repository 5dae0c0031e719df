/*
 * Boolean constraint expressed as an equality test against one or zero; only the two shared
 * constants exist.
 */
package com.ellelia.flowanalysis.common.language.models;

import java.math.BigInteger;

public final class LValueBooleanConstraint extends LValueSimpleConstraint {
	
	private LValueBooleanConstraint(boolean value) {
		super(LValueSimpleConstraint.SimpleConstraintType.EQUAL, value ? BigInteger.ONE : BigInteger.ZERO);
	}

	public static final LValueBooleanConstraint IS_TRUE = new LValueBooleanConstraint(true);
	public static final LValueBooleanConstraint IS_FALSE = new LValueBooleanConstraint(false);


	/**
	 * Identity test against BigInteger.ZERO: IS_FALSE stores that very constant, so it gives
	 * false, and IS_TRUE gives true.
	 */
	public boolean getBooleanValue(){
		return BigInteger.ZERO != getValue();
	}
	
	@Override
	public String toString() {
		// Prints the operator and then the boolean, e.g. ==true.
		return new StringBuilder().append(getType()).append(getBooleanValue()).toString();
	}
	
}
