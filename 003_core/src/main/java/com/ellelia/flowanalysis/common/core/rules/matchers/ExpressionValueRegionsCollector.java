/*
 * Gathers, in visit order, the regions reached while traversing the values a method call affects.
 * Constants are not collected, since only the region overload is overridden.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects the regions found while visiting the values affected by a method call.
 */
public final class ExpressionValueRegionsCollector extends ConstantIgnoringExpressionValueVisitor {
	private final List<Region> _regions = new ArrayList<Region>();

	@Override
	public void visit(Region region) {
		_regions.add(region);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public Collection<Region> getVisitedRegions() {
		return _regions;
	}

	/**
	 * Casts the matcher's associated object for the call to IMethodDescriptor, so it only suits
	 * matchers whose associated objects have that type. Returns the first visited region, or null
	 * when none was visited.
	 */
	public static Region getFirstVisitedRegion(IMethodCallMatcher matcher, MethodCallPathElement pathElement,
			ISimulationContext simulationContext) {
		ExpressionValueRegionsCollector visitor = new ExpressionValueRegionsCollector();

		AffectedValuesTraverser.ALL_TRAVERSER.visitAffectedValues(visitor, pathElement, simulationContext, true,
				(IMethodDescriptor) matcher.getAssociatedObject(pathElement.getMethodCall(), pathElement
						.getTargetMethod(), simulationContext.getSimulationState()));

		return visitor._regions.size() == 0 ? null : visitor._regions.get(0);
	}
}
