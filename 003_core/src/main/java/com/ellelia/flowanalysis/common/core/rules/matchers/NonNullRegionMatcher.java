/*
 * Decides whether a region can hold a non-null, non-zero value and, where the value is not yet
 * known, records that assumption in the simulation state. Compound regions always match. Primitive
 * scalars match unless their value is a known zero, and reference scalars are passed to
 * initializeNonNullReference, whose result decides.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.EmptyListenerSimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;

public final class NonNullRegionMatcher implements IRegionMatcher {

	/**
	 * The two shared instances differ only in whether primitive scalars are checked against zero
	 * or accepted unchecked.
	 */
	public static final IRegionMatcher INSTANCE = new NonNullRegionMatcher(false);
	public static final IRegionMatcher INSTANCE_WITH_PRIMITIVE_TYPES_INCLUDED = new NonNullRegionMatcher(true);

	private final boolean _bInitializePrimitiveTypes;

	private NonNullRegionMatcher(boolean bInitializePrimitveTypes) {
		_bInitializePrimitiveTypes = bInitializePrimitveTypes;
	}

	@Override
	public boolean match(Region region, ISimulationContext context) {
		if (region instanceof CompoundRegion) {
			return true;
		}

		// Every region that is not compound is taken to be scalar; any other subclass would fail
		// this cast.
		ScalarRegion scalarRegion = (ScalarRegion)region;
		if (scalarRegion.getType().isPrimitive()) {
			if (!_bInitializePrimitiveTypes) {
				return true;
			}

			PathSimulationState simulationState = context.getSimulationState();
			Value value = USimulationState.getRegionValue(context, scalarRegion);

			// An unknown primitive is constrained to differ from the zero of its own type, so
			// later reads on this path see a non-zero value, and the region matches.
			if (value instanceof UnknownValue) {
				simulationState.assertNotEquality(new EmptyListenerSimulationContext(context), (UnknownValue)value,
						UConstant.getZero(scalarRegion.getType()));
				return true;
			}

			return !UConstant.isZero(value);
		}

		return USimulationState.initializeNonNullReference(new EmptyListenerSimulationContext(context), scalarRegion);
	}
}
