/*
 * Declares the callbacks a traverser of the simulation state graph makes as it visits regions and
 * moves along bindings between them: reference to referred region, field to parent, element to
 * array, element to index, and value to value inside a binary fact. FactValueType names the role a
 * value plays in a BinaryExpressionFact, which is either the first operand, the second operand or
 * the result. Each role also gives the opposite operand of the expression, so a caller can go from
 * one side of a fact to the other.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;

/**
 * Methods of this interface are executed during traversal of the simulation state graph.
 */
public interface ISimulationStateTraverserVisitor {
	boolean visit(Region region);
	void dropFromReferredRegionToReference(Region region, Value value, Region regionPointedAt);
    void dropFromFieldToParent(FieldBinding binding);
    void dropFromElementToArray(ArrayElementBinding binding);
    void localizedReferenceReached(LocalizedReference ref, Region reg);
    void dropFromArrayElementToReferenceToIndex(ArrayElementBinding binding, Region indexRegion);
    /**
     * The source and destination regions are each tagged with the FactValueType role that their
     * value plays in the fact, and a reversed flag is passed as well.
     */
    boolean dropBetweenFactValues(
    		Region srcRegion, FactValueType srcValueType,
    		Region destRegion, FactValueType destValueType,
    		BinaryExpressionFact fact,
    		boolean reversed);
    /**
     * Specifies the kind of relationship between a fact and a value. 
     */
    abstract class FactValueType
    {
    	/** The value is the first operand. */
    	public static final FactValueType FIRST = new FactValueType() {
			// For a fact x = a op b, FIRST returns a here.
			@Override
			public Value getValue(BinaryExpressionFact fact) {
				return fact.getExpression().getFirstOperand();
			}
			// For the same fact, this returns b, the operand opposite FIRST.
			@Override
			public Value getOtherOperandValue(BinaryExpression expression) {
				return expression.getSecondOperand();
			}
		};

		/** The value is the second operand. */
		public static final FactValueType SECOND = new FactValueType() {
			// SECOND mirrors FIRST: for x = a op b it returns b.
			@Override
			public Value getValue(BinaryExpressionFact fact) {
				return fact.getExpression().getSecondOperand();
			}
			// This returns a, the operand opposite SECOND.
			@Override
			public Value getOtherOperandValue(BinaryExpression expression) {
				return expression.getFirstOperand();
			}
		};

		/** The value is the result. */
		public static final FactValueType RESULT = new FactValueType() {
			// The result role reads the fact's left-hand side, x in x = a op b, rather than an
			// operand of the expression.
			@Override
			public Value getValue(BinaryExpressionFact fact) {
				return fact.getLeftHandSide();
			}
			// The result has no opposite operand, so unlike FIRST and SECOND this returns null,
			// and callers must handle that.
			@Override
			public Value getOtherOperandValue(BinaryExpression expression) {
				return null;
			}
		};

		public abstract Value getValue(BinaryExpressionFact fact);
		public abstract Value getOtherOperandValue(BinaryExpression expression);
    }
}
