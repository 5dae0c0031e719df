/*
 * Models LHS = op(operand) for a unary operator over unknown values. The operand can be swapped
 * through the package-private setter, and rightHandEquals lets a duplicate expression with the
 * same operator and operand be found. For the minus operator, bounds in the inequalities graph are
 * carried over between the LHS and the operand. Each bound of one value against a numeric constant
 * c is re-asserted on the other value against the negation of c. The operator is inverted for
 * edges that leave the bounded value.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.graph.IEdge;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraphVertexValue;
import com.ellelia.flowanalysis.common.core.graph.UnknownValueVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fact containing information about unary expression.
 */
public final class UnaryExpressionFact extends Formula {

	private final UnaryOperator _operator;
	/**
	 * The null initializer is always overwritten by the constructor.
	 */
	private UnknownValue _operand = null;

	/**
	 * Creates unary expression fact.
	 * The expression fact indicates the left hand side unknown value represents
	 * the result of the operation with an operator and an operand.
	 *
	 * @param leftHandSide Left hand side unknown value.
	 * @param operator Operator of the operation.
	 * @param value Operand of the operation.
	 */
	public UnaryExpressionFact( UnknownValue leftHandSide, UnaryOperator operator, UnknownValue value ) {
		super( leftHandSide );

		_operator = operator;
		_operand = value;
	}

	/**
	 * @return The operator of the operation.
	 */
	@Override
	public final Operator getOperator() {
		return _operator;
	}

	/**
	 * @return The operand of the operation.
	 */
	public final UnknownValue getOperand() {
		return _operand;
	}

	/**
	 * Package-private, so only classes in this package can change the operand after construction.
	 */
	final void setOperand( UnknownValue operand ) {
		_operand = operand;
	}

	@Override
	protected void visitRightHandSideValues( IUnknownValueVisitor visitor ) {
		// Only the operand is visited, so UFormula.findEqualFacts looks up duplicate candidates by
		// the operand and never by the LHS.
		visitor.visitUnknownValue( _operand );
	}

	@Override
	public boolean rightHandEquals( AbstractDependency other ) {
		// Facts of other types never match, even when they share the operand.
		if( !(other instanceof UnaryExpressionFact) )
			return false;

		UnaryExpressionFact otherUEF = (UnaryExpressionFact)other;
		return (_operator.equals( otherUEF._operator ) && _operand.equals( otherUEF._operand ));
	}

	@Override
	protected FactValueReplacer getReplacer( Modifications replacements, ISimulationContext context ) {
		// Value replacement is handled by a separate class that receives this fact and the
		// replacements.
		return new UnaryExpressionFactValueReplacer( replacements, this, context );
	}

	private void updateInequalitiesOfNegatedValue( Modifications modifications,
			InequalitiesGraph inequalitiesGraph, UnknownValue uv1, UnknownValue uv2 ) {
		Vertex<InequalitiesGraphVertexValue> vertexOfOperand =
				inequalitiesGraph.getDag().getVertex( new UnknownValueVertexValue( uv1 ) );
		// With no vertex there are no recorded bounds for uv1, so nothing can be derived.
		if( vertexOfOperand == null ) {
			return;
		}

		// The new bounds are collected first and asserted only after both loops, so the graph is
		// not changed while its edge collections are being iterated.
		List<Pair<Value, InequalityOperator>> assertions = new ArrayList<>();
		Collection<IEdge<InequalitiesGraphVertexValue>> operandOutgoingEdges =
				vertexOfOperand.outgoing();
		Collection<IEdge<InequalitiesGraphVertexValue>> operandIncomingEdges =
				vertexOfOperand.incoming();
		for( IEdge<InequalitiesGraphVertexValue> edge : operandOutgoingEdges ) {
			Value val = edge.target().value().getValue();
			if( val instanceof NumericConstant ) {
				NumericConstant numericConstant = (NumericConstant)val;
				// Constants of unsigned type are skipped, so no mirrored bound is derived from
				// them.
				if( UModelGeneralType.isUnsigned( numericConstant.getType() ) ) {
					continue;
				}

				InequalityOperator operator = InequalitiesGraph.getInequalityOperator( edge );
				// For example, an outgoing edge from uv1 to the constant 5 yields a bound of uv2
				// against -5 with the inverted operator, because negating both sides of an
				// inequality reverses it.
				assertions.add( new Pair<Value, InequalityOperator>( numericConstant.negate(),
						operator.invert() ) );
			}
		}
		for( IEdge<InequalitiesGraphVertexValue> edge : operandIncomingEdges ) {
			Value val = edge.source().value().getValue();
			if( val instanceof NumericConstant ) {
				NumericConstant numericConstant = (NumericConstant)val;
				if( UModelGeneralType.isUnsigned( numericConstant.getType() ) ) {
					continue;
				}

				// Here the constant is on the other side of the edge, so negating both sides and
				// swapping them leaves the operator unchanged: c op uv1 gives uv2 op -c.
				InequalityOperator operator = InequalitiesGraph.getInequalityOperator( edge );
				assertions.add( new Pair<Value, InequalityOperator>( numericConstant.negate(),
						operator ) );
			}
		}
		for( Pair<Value, InequalityOperator> pair : assertions ) {
			inequalitiesGraph.assertInequality( modifications, uv2, pair.getFirst(),
					pair.getSecond() );
		}
	}

	@Override
	public void inequalitiesGraphUpdated( Modifications modifications,
			InequalitiesGraph inequalitiesGraph, ISimulationContext context ) {
		// Other unary operators add no inequalities.
		if( _operator == UnaryOperator.MINUS ) {
			UnknownValue lhs = (UnknownValue)getLeftHandSide();
			updateInequalitiesOfNegatedValue( modifications, inequalitiesGraph, _operand, lhs );
			// The update is called in both directions, because each call reads only the edges of
			// its first value: bounds on the operand bound the LHS, and bounds on the LHS bound
			// the operand.
			updateInequalitiesOfNegatedValue( modifications, inequalitiesGraph, lhs, _operand );
		}
	}
}
