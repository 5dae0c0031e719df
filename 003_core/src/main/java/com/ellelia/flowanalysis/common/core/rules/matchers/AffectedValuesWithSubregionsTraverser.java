/*
 * Extends the affected-value walk so that each visited compound region also has its sub-regions
 * visited, recursively. Before a non-primitive scalar sub-region is visited, it is resolved
 * through the descriptor's dereference rules. A per-instance set of visited sub-regions stops
 * repeat visits and cycles, and it is never cleared, so a sub-region reported by one call is not
 * reported again by later calls on the same instance. Each factory method returns a new instance,
 * so each caller starts with an empty set.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor.LValueDescriptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AffectedValuesWithSubregionsTraverser extends AffectedValuesTraverser {

	public AffectedValuesWithSubregionsTraverser(boolean visitParametersAndThisValue, boolean visitReturnedValue, boolean initializeReferenceTargetAsArray) {
		super(visitParametersAndThisValue, visitReturnedValue, initializeReferenceTargetAsArray);
	}

	/**
	 * Only sub-regions are recorded here; the top-level regions passed in by the base walk are
	 * visited without being added.
	 */
	private final Set<Region> _visited = new HashSet<Region>();
	
	/**
	 * Calls through this entry point are serialised on the instance lock.
	 */
	@Override
	public synchronized void visitAffectedValuesInsideOfMethod(IExpressionValueVisitor visitor, IMethodCall methodCall, IMethodDescriptor descriptor,
			ISimulationContext context, boolean bUseExactParameterValueFromSimulationState, boolean onlyMutableValues) {
		super.visitAffectedValuesInsideOfMethod(visitor, methodCall, descriptor, context, bUseExactParameterValueFromSimulationState, onlyMutableValues);		
	}

	@Override
	protected void visitAffectedValues(IExpressionValueVisitor visitor, IModelMethod method, ISimpleExpression[] aParameters, ITyped targetObject, ILValue definedVariable,
			IMethodDescriptor descriptor, ISimulationContext context, boolean bUseExactParameterValueFromSimulationState, boolean onlyMutableValues) {
		super.visitAffectedValues(visitor, method, aParameters, targetObject, definedVariable, descriptor, context, bUseExactParameterValueFromSimulationState, onlyMutableValues);
	}

	@Override
	protected void visitRegion(IExpressionValueVisitor visitor, Region region, LValueDescriptor descriptor, ISimulationContext context) {
		
		super.visitRegion(visitor, region, descriptor, context);
		if (descriptor.areAnyAffected() && region instanceof CompoundRegion) {
			CompoundRegion compoundRegion = (CompoundRegion) region;
			Collection<Region> subRegions = compoundRegion.getSubRegions();
			for (Iterator<Region> iterator = subRegions.iterator(); iterator
					.hasNext();) {
				Region subRegion = iterator.next();
				// Primitive scalars and non-scalar sub-regions are visited as they are; other
				// scalars may be replaced by the region they refer to.
				if(subRegion instanceof ScalarRegion && !((ScalarRegion)subRegion).getType().isPrimitive()){
					subRegion = getAffectedRegion(descriptor, context, subRegion);
				}
				// A sub-region that equals its parent or is already in _visited is skipped, which
				// ends the recursion on structures that refer back to themselves.
				if (subRegion != null && !region.equals(subRegion) && _visited.add(subRegion)){
					visitRegion(visitor, subRegion, descriptor, context);
				}
			}
		}
		
	}
	
	public static AffectedValuesWithSubregionsTraverser getAllRecursiveTraverser() {
		return new AffectedValuesWithSubregionsTraverser(true, true, true);
	}

	public static AffectedValuesWithSubregionsTraverser getParametersThisRecursiveTraverser() {
		return new AffectedValuesWithSubregionsTraverser(true, false, true);
	}
	
	public static AffectedValuesWithSubregionsTraverser getParametersThisNoArrayRecursiveTraverser(){
		return new AffectedValuesWithSubregionsTraverser(true, false, false);
	}

}
