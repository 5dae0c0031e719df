/*
 * Models an equality call between two references. They are either two actual parameters or one
 * parameter plus the target object. The branches are checked in a fixed order. Both null gives
 * true. One null and the other known non-null gives false. Two string constants give the result of
 * comparing their texts. Otherwise, if exactly one side is a string constant, a fresh unknown is
 * defined by an EQUAL fact over both values. Anything else yields a plain fresh unknown. With any
 * other parameter count, process returns null.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.strings;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FactDeclarationSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.IModelProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.models.SimulationModelDescriptor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

/**
 * Processing method X.equals(Y)
 */
public class EqualsMethodProcessor implements IModelProcessor {
	private EqualsMethodProcessor() {
	}

	@Override
	public IAssignmentSimulator process(SimulationModelDescriptor descriptor, ISimulationContext context) {
		PathSimulationState state = context.getSimulationState();
		// Actual parameter regions of the modelled call, taken from the top call-stack frame.
		Region[] aRegions = state.getEnvironment().peekCallStackVariables().getActualParameterRegions();

		IModelGeneralType boolType = context.getLanguageDialect().getPrimitiveBoolean();

		IAssignmentSimulator eqSim = null;

		// With two parameters the two arguments are compared with each other; with one parameter,
		// the argument is compared with the target object region.
		if (aRegions.length == 2) {
			eqSim = processEquality(context, boolType, aRegions[0], aRegions[1]);
		} else if (aRegions.length == 1) {
			eqSim = processEquality(context, boolType, aRegions[0],
					state.getEnvironment().peekCallStackVariables().getTargetObjectRegion());
		}

		return eqSim;
	}

	private IAssignmentSimulator processEquality(ISimulationContext context, IModelGeneralType boolType, Region r1,
			Region r2) {
		PathSimulationState state = context.getSimulationState();
		Value value1 = USimulationState.getRegionValue(context, r1);
		Value value2 = USimulationState.getRegionValue(context, r2);
		// A side counts as known non-null when its region references some target or its value is a
		// Constant. A value that is neither, such as an unknown with no reference target, is
		// neither null nor non-null here. Comparing such a value with null therefore skips the
		// null branches and ends in an unknown result.
		boolean firstNotNull =
				USimulationStateReading.getReferenceTarget(state, r1) != null || value1 instanceof Constant;
		boolean secondNotNull =
				USimulationStateReading.getReferenceTarget(state, r2) != null || value2 instanceof Constant;
		boolean firstNull = (value1 instanceof NullReference);
		boolean secondNull = (value2 instanceof NullReference);
		boolean firstStringConstant = value1 instanceof StringConstant;
		boolean secondStringConstant = value2 instanceof StringConstant;
		// The branches are tested in order, so the null cases take precedence over the
		// string-constant cases.
		if (firstNull && secondNull) {
			return new NewValueAssignmentSimulator(BooleanConstant.get(boolType, true),
					RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
		} else if ((firstNull && secondNotNull) || (firstNotNull && secondNull)) {
			return new NewValueAssignmentSimulator(BooleanConstant.get(boolType, false),
					RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
		} else if (firstStringConstant && secondStringConstant) {
			StringConstant const1 = (StringConstant) value1;
			StringConstant const2 = (StringConstant) value2;
			// Compares string contents, so two distinct constant objects that both hold "ab" give
			// true.
			return new NewValueAssignmentSimulator(
					BooleanConstant.get(boolType, const1.getStringValue().equals(const2.getStringValue())),
					RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
		}
		else if (firstStringConstant || secondStringConstant) {
			// one side is a string constant: record the comparison as a fact
			BinaryExpression binaryExpr = new BinaryExpression(BinaryOperator.EQUAL, value1, value2);
			// The result is a fresh unknown defined by the fact unknown = (value1 EQUAL value2).
			// The fact is registered in the state before the simulator that declares it is
			// returned.
			UnknownValue unknownValue = state.createUnknownValue();
			BinaryExpressionFact fact = new BinaryExpressionFact(unknownValue, binaryExpr);
			state.registerNewFact(fact);
			return new FactDeclarationSimulator(fact);
		} else {
			// Neither nullness nor a string constant decides the outcome, so the result is an
			// unknown with no constraint attached.
			return new NewValueAssignmentSimulator(state.createUnknownValue(),
					RegionAssignmentInfo.getOrCreate(RegionAssignmentInfo.MODEL));
		}
	}

	public static IModelProcessor INSTANCE = new EqualsMethodProcessor();
}
