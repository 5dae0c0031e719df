/*
 * Checks whether data that reaches a log input is a known string or an empty array, which this
 * detector exempts from reporting. A region counts as safe when it, or any region reached by
 * following reference targets from it, holds a StringConstant in the current simulation state. A
 * value the inherited check finds suspicious is still dropped when it refers to an array whose
 * length the state proves equals zero. Both checks read the same path simulation state, and the
 * reference walk keeps a visited list so points-to cycles end.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.checker.rule.AbstractSecuritySensitiveDataRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.security.sens.AbstractSecuritySensitiveDataRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.LValueSimpleConstraint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class SecurityIncorrectLogInputRuleEnforcer extends AbstractSecuritySensitiveDataRuleEnforcer {

	public SecurityIncorrectLogInputRuleEnforcer(AbstractSecuritySensitiveDataRule.AbstractSecuritySensParams params, IRuleDescriptor descriptor) {
		super(params, descriptor);
	}

	@Override
	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		return new SecurityIncorrectLogInputVD(state);
	}

	private class SecurityIncorrectLogInputVD extends AbstractSecuritySensitiveDataVD {

		protected SecurityIncorrectLogInputVD(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}

		/**
		 * Walks the reference chain one region at a time and returns true at the first region
		 * whose value is a StringConstant. It returns false on a null region or on a region
		 * already visited. For example, with A pointing to B and B back to A and neither holding a
		 * string, the walk visits A, then B, then meets A again and returns false.
		 */
		private boolean isKnownString(List<Region> visitedRegions, Region region) {
			// avoid cycles in points-to
			if (region == null || visitedRegions.contains(region)) {
				return false;
			} else {
				visitedRegions.add(region);
			}
			Value value = USimulationStateReading.getRegionValue(getPath().getSimulationState(), region);
			if (value instanceof StringConstant) {
				return true;
			}
			// Recursion depth grows with the chain length; the visited list bounds it by the
			// number of distinct regions.
			return isKnownString(visitedRegions, USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region));
		}

		@Override
		protected boolean isSafeRegion(Region region) {
			// A fresh list per call keeps visits from one safety check from hiding regions in the
			// next.
			List<Region> visitedRegions = new ArrayList<Region>();
			return isKnownString(visitedRegions, region);
		}

		private boolean isEmptyArray(Region region) {
			// The length lives on the array the region refers to, not on the region itself, so the
			// target is read first; a null region skips the lookup.
			Region refRegion = region != null ? USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region) : null;
			if (refRegion instanceof ArrayRegion) {
				Value length = ((ArrayRegion) refRegion).getLength();
				// True only when the length cannot break "equals 0", meaning every state on this
				// path has length 0. If the length may be 0 or 5, the constraint can be broken and
				// the array is not treated as empty.
				return !ULValueConstraint.canConstraintBeBroken(getState(), length, EMPTY_ARRAY_CONSTRAINT);
			}
			return false;
		}

		@Override
		protected boolean isSuspiciousValue(ILValue value) {
			// The inherited test runs first, so the array check only ever removes values it
			// already flagged and never adds new ones.
			if (!super.isSuspiciousValue(value)) {
				return false;
			}
			Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), value);
			return !isEmptyArray(region);
		}
	}

	/**
	 * Shared by every detector: the array length must equal 0.
	 */
	private static final ILValueConstraint EMPTY_ARRAY_CONSTRAINT = new LValueSimpleConstraint(LValueSimpleConstraint.SimpleConstraintType.EQUAL, BigInteger.valueOf(0));
}
