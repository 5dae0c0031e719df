/*
 * Predicate over a region in a simulation context. TRUE_MATCHER accepts every region, whatever the
 * context.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

public interface IRegionMatcher {

	public static final IRegionMatcher TRUE_MATCHER = new IRegionMatcher() {

		@Override
		public boolean match(Region region, ISimulationContext context) {
			return true;
		}
	};

	/**
	 * An implementation may change the state reachable through context, as NonNullRegionMatcher
	 * does.
	 */
	boolean match(Region region, ISimulationContext context);
}
