/*
 * Refines an unknown type so that it implements a given model type, based on an instanceof test.
 * When the checked type cannot be assigned, notifyIsAssignableTo raises a conflict. updateFact
 * either ties an instanceof result to a null check of the refined value, sets it to a logical
 * constant, or leaves it undecided (returns false) when the types may share a subtype.
 * performTypeRefinement then records the implemented type on the refined type within the
 * simulation state.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.InstanceofExpressionFact;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

/**
 * A type refinement for {@code instanceOf} tests.
 */
public class ImplementsTypeRefinement
extends TypeRefinement
{
	public ImplementsTypeRefinement(RefineableGeneralType type, IModelGeneralType typeToRefineWith) {
		super(type, typeToRefineWith);
	}

	/*
	 * @see com.ellelia.flowanalysis.common.core.analyser.symbolic.TypeRefinement#notifyIsAssignableTo(com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType.CheckResult)
	 */
	@Override
	protected void notifyIsAssignableTo(RefineableType.CheckResult checkResult) {
		// type conflict when the checked type is not assignable
		if (!checkResult.isAssignableTo())
			throw new TypeConflictException(checkResult, _modelGeneralType);
	}

	@Override
	protected boolean updateFact(
			InstanceofExpressionFact fact,
			Modifications modifications,
			SimulationState simulationState
		) {
		IModelGeneralType totyp = fact.getTypeOperand();
		// The cast requires the instanceof result to still be unknown; any other Value type throws
		// ClassCastException.
		UnknownValue lhs = (UnknownValue)fact.getLeftHandSide();
		
		Constant lhsValue;
		// This case is taken when the type tested by the instanceof is assignable from the
		// refining type, so a non-null refined value always passes the test.
		if (UModelGeneralType.isAssignableFrom(totyp, _modelGeneralType)) {
			UnknownValue arg = (UnknownValue)simulationState.getValueOfType(_type);
			// When the state holds a value for the refined type, the result is not a constant: it
			// becomes the fact lhs = (arg != null).
			if (arg != null) {
				// instanceof result equals the "not null" check of the refined value
				BinaryExpressionFact checkArgFact = simulationState.createBinaryExpressionFact(lhs, new BinaryExpression(BinaryOperator.NOT_EQUAL, arg, NullReference.INSTANCE));
				// The lhs type is copied so that the new comparison yields the same logical type
				// as the instanceof it replaces.
				checkArgFact.setLhsType(fact.getLhsType());
				// Returns true without adding a ValueChange, because lhs stays unknown and is now
				// bound to the null check.
				return true;
			}
			// With no value for the refined type, the test is known to succeed, so the result is
			// the true constant.
			lhsValue = UConstant.getLogicalConstant(fact.getLhsType(), true);
		} else {
			if (SubtypesProvider.getInstance().mayHaveCommonSubtypes(totyp, _modelGeneralType)) {
				// If the two types may still share a subtype, the outcome cannot be decided, and
				// false leaves the fact unchanged.
				return false;
			}
			// Unrelated types with no possible common subtype make the test always fail, so the
			// result is false.
			lhsValue = UConstant.getLogicalConstant(fact.getLhsType(), false);
		}
	
		modifications.add(new ValueChange(lhs, lhsValue));
		return true;
	}

	@Override
	protected void performTypeRefinement(SimulationState simulationState) {
		_type.setImplements(_modelGeneralType, simulationState);
	}
}
