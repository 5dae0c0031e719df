/*
 * Compares a value against a BigInteger using one operator. The enum defines the six operators,
 * their symbols, their negations, and a parser from symbol.
 */
package com.ellelia.flowanalysis.common.language.models;

import java.math.BigInteger;

public class LValueSimpleConstraint implements ILValueConstraint {

	public LValueSimpleConstraint(ILValueConstraint.ILValueConstraintType type, BigInteger value) {
		_type = type;
		_value = value;
	}
	
	public BigInteger getValue() {
		return _value;
	}

	/**
	 * Protected and non-final, so subclasses can read or reassign the operator.
	 */
	protected ILValueConstraint.ILValueConstraintType _type;
	private final BigInteger _value;

	@Override
	public String toString() {
		// There is no separator between operator and value, e.g. EQUAL with 5 prints ==5.
		return new StringBuilder().append(_type).append(_value).toString();		
	}

	@Override
	public ILValueConstraint.ILValueConstraintType getType() {
		return _type;
	}
	
	/**
	 * Each negate returns the complement, so negating twice gives back the start: < pairs with >=,
	 * > with <=, and == with !=.
	 */
	public static enum SimpleConstraintType implements ILValueConstraintType {
		
		EQUAL("==") {
			@Override
			public SimpleConstraintType negate() {
				return NOT_EQUAL;
			}
		},
		
		NOT_EQUAL("!=") {
			@Override
			public SimpleConstraintType negate() {
				return EQUAL;
			}
		}, 
		
		LESS_THAN("<") {
			@Override
			public SimpleConstraintType negate() {
				return GREATER_THAN_OR_EQUAL;
			}
		},
		
		GREATER_THAN(">") {
			@Override
			public SimpleConstraintType negate() {
				return LESS_THAN_OR_EQUAL;
			}
		},
		
		LESS_THAN_OR_EQUAL("<=") {
			@Override
			public SimpleConstraintType negate() {
				return GREATER_THAN;
			}
		}, 
		
		GREATER_THAN_OR_EQUAL(">=") {
			@Override
			public SimpleConstraintType negate() {
				return LESS_THAN;
			}
		};	
		
		
		
		
		private final String _presentation;
		
		private SimpleConstraintType(String presentation) {
			_presentation = presentation;
		}
		
		@Override
		public String toString() {
			return _presentation;
		}
		
		/**
		 * Exact match on the symbol, e.g. "<=" gives LESS_THAN_OR_EQUAL; unknown text or null
		 * throws IllegalArgumentException.
		 */
		public static SimpleConstraintType Parse(final String value) {
			for (final SimpleConstraintType constraintType: values()) {
				if (constraintType._presentation.equals(value)) {
					return constraintType;
				}				
			}
			throw new IllegalArgumentException();
		}		
	}
}
