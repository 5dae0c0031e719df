package com.ellelia.flowanalysis.common.language.models;

/**
 * This interface allows to describe lvalue constraints.
 */
public interface ILValueConstraint {
	
	/**
	 * Define constraint types.
	 */
	interface ILValueConstraintType {
		/**
		 * Gives the opposite constraint type.
		 */
		ILValueConstraintType negate();
	}
	
	/**
	 * @return Returns constraint type.
	 */
	ILValueConstraintType getType();
}
