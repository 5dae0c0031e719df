/*
 * Accepts a region only when the excluded-types matcher does not match its type; bMatchArrays
 * decides whether array regions are judged by their element types.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;

public class ExcludedTypesRegionMatcher implements IRegionMatcher {
	private final ITypeMatcher _excludedTypesMatcher;
	private final boolean _bMatchArrays;

	public ExcludedTypesRegionMatcher(ITypeMatcher excludedTypesMatcher, boolean bMatchArrays) {
		_excludedTypesMatcher = excludedTypesMatcher;
		_bMatchArrays = bMatchArrays;
	}

	@Override
	public boolean match(Region region, ISimulationContext context) {
		// matchRegionType gives false for a null result, so a region whose type cannot be resolved
		// is accepted.
		return !UTypeMatcher.matchRegionType(_excludedTypesMatcher, region, _bMatchArrays);
	}
}
