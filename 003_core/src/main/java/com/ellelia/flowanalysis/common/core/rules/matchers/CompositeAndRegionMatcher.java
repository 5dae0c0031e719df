/*
 * Combines region matchers with logical AND. The matchers are checked in order and checking stops
 * at the first rejection, so a region matches only if every matcher accepts it; an empty array
 * matches everything.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

public class CompositeAndRegionMatcher implements IRegionMatcher
{
	private IRegionMatcher[] _aMatchers = null;

	public CompositeAndRegionMatcher(IRegionMatcher... aMatchers)
	{
		_aMatchers = aMatchers;
	}

	public boolean match(Region region, ISimulationContext context)
	{
		for (int i = 0; i < _aMatchers.length; i++)
		{
			if (!_aMatchers[i].match(region, context))
				return false;
		}
		return true;		
	}
}
