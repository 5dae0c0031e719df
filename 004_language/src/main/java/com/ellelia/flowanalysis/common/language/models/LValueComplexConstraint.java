/*
 * Joins two constraints with a connective into a binary tree; toString prints it in infix form,
 * e.g. left && right, with nested sides printed the same way.
 */
package com.ellelia.flowanalysis.common.language.models;

public class LValueComplexConstraint implements ILValueConstraint {

	/**
	 * Typed by the interface, so any constraint type is accepted here, not only
	 * ComplexConstraintType.
	 */
	private final ILValueConstraint.ILValueConstraintType _type;
	private final ILValueConstraint _left;
	private final ILValueConstraint _right;

	public LValueComplexConstraint(final ILValueConstraint.ILValueConstraintType type, final ILValueConstraint left, final ILValueConstraint right) {
		_type = type;
		_left = left;
		_right = right;
	}

	@Override
	public ILValueConstraint.ILValueConstraintType getType() {
		return _type;
	}
	
	@Override
	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(_left).append(" ").append(_type).append(" ").append(_right);
		return stringBuilder.toString();
	}
	
	public ILValueConstraint getLeftConstraint() {
		return _left;
	}

	public ILValueConstraint getRightConstraint() {
		return _right;
	}
	
	/**
	 * negate swaps AND and OR and does nothing else; the operands of a constraint are not touched
	 * by it.
	 */
	public static enum ComplexConstraintType implements ILValueConstraintType {
		
		AND("&&") {
			@Override
			public ILValueConstraintType negate() {
				return OR;
			}
		},
		
		OR("||") {
			@Override
			public ILValueConstraintType negate() {
				return AND;
			}
		},	
		;		
	
		private final String _presentation;
		
		private ComplexConstraintType(String presentation) {
			_presentation = presentation;
		}
		
		@Override
		public String toString() {
			return _presentation;
		}
		
		/**
		 * Finds the type whose symbol equals the text exactly, e.g. "||" gives OR; any other text,
		 * null included, throws IllegalArgumentException.
		 */
		public static ComplexConstraintType Parse(final String value) {
			for (final ComplexConstraintType constraintType: values()) {
				if (constraintType._presentation.equals(value)) {
					return constraintType;
				}				
			}
			throw new IllegalArgumentException();
		}		
	}
	
}
