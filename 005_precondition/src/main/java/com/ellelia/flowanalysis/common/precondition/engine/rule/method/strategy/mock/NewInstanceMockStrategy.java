package com.ellelia.flowanalysis.common.precondition.engine.rule.method.strategy.mock;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.URegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;

import java.util.HashSet;
import java.util.Set;

/**
 * This mocking strategy excludes from mocking methods calls which have target object 
 * from { "newInstanceObject." } set.
 *  
 * "newInstanceObject." set contains only values which was created and
 * assigned in the current control flow path.
 * 
 * Other values should be considered as global values because work with them
 * adapting to global/system/remote data.
 * 
 * This strategy is general for all languages. It does not have none specific
 * language features which should be considered in other way. 
 */
public class NewInstanceMockStrategy implements IMockStrategy {

	/** 
	 * This function check if method calls should be excluded from mocking. 
	 */
	@Override
	public boolean isExcludedFromMocking(MethodCallPathElement methodCallPathElement, PreconditionRuleState ruleState) {
		// The call is excluded when its target is itself a fresh allocation on this path, or is a
		// field of such an object that the path never reassigns.
		PathSimulationState simState = ruleState.getSimulationState();
		ITyped targetObject = methodCallPathElement.getMethodCall().getTargetObject();
		Region targetObjRegion = USimulationStateReading.getRegion(simState, targetObject);
		return isRegionOfNewInstanceObj(ruleState, targetObjRegion) || isNotOverwrittenFieldOfNewInstanceObject(targetObject, ruleState);
	}

	/**
	 * This function check if region is a new instance object region
	 * @param region - Region of the checked object
	 * @return true if the region belongs to new instance object.
	 */
	private boolean isRegionOfNewInstanceObj(PreconditionRuleState ruleState, Region region) {
		// Scans the path from its first element forward, so an allocation is seen before any copy
		// of it.
		FlowPath path = ruleState.getPath();

		IFlowPathElementPointer pointer = path.getFirstElementPointer();
		// Holds variables assigned from an allocation, so a later plain copy of such a variable
		// also counts as a new instance.
		Set<ILValue> setOfAllocatedVariables = new HashSet<ILValue>();

        while (pointer != null) {
            IPathElement element = pointer.getPathElement();
            if (element instanceof ISingleDefinition) {
                ISingleDefinition singDef = (ISingleDefinition) element;

                ILValue defVar = singDef.getDefinedVariable();
                // The region is read from the final simulation state, not the state at this
                // element, so a variable later reassigned is compared by its last region.
                Region regionValue = USimulationStateReading.getRegion(ruleState.getSimulationState(), defVar);

                IExpression expr = singDef.getDefiningExpression();
                if (expr instanceof AllocationExpression) {
                	// Returns on the first match; variables from later allocations are never
                	// collected once a match is found.
                	if(URegion.areEquals(regionValue, region)){
                		return true;
                	}
                    setOfAllocatedVariables.add(defVar);
                } else {
                    // Only a direct copy of an allocated variable is matched; the expression must
                    // equal the variable itself, so derived expressions do not count.
                    if (setOfAllocatedVariables.contains(expr)) {
                    	if(URegion.areEquals(regionValue, region)){
                    		return true;
                    	}
                    }
                }
            }
            pointer = pointer.getNext();
        }
        return false;
	}

	/**
	 * This function check if method calls should be excluded from mocking
	 * in case:
	 * targetObjRegion belongs to a new instance object region 
	 * and targetObject is not overwritten by assignment operator.
	 * 
	 * e.g.
	 * 
	 * 	A a = new A();
	 * 	a.setName("tmp-name");
	 * 
	 * ->	Call not excluded:
	 * 		%memberRegion = ...
	 * 		field([ROOT][a], "name") := LITERAL("tmp-name")
	 * 		%t500 = member("name", this.A@this)
	 * 		静A.setName@A(<this>: %memberRegion)
	 * 
	 * ->	Call excluded:
	 * 		%memberRegion = ...
	 * 		%t500 = member("name", this.A@this)
	 * 		静A.setName@A(<this>: %memberRegion)
	 * 
	 * @param targetObject - The target object of the method call 
	 * @param ruleState - The state of precondition rule
	 * @return true if method call should be excluded from mocking.
	 */
	private boolean isNotOverwrittenFieldOfNewInstanceObject(ITyped targetObject, PreconditionRuleState ruleState) {
		// Only a field access can be a field of a new instance; any other target is not excluded
		// by this check.
		if (!(targetObject instanceof FieldAccess)) {
			return false;
		}
		FieldAccess fieldAccess = (FieldAccess) targetObject;

		PathSimulationState simState = ruleState.getSimulationState();
		Region parrentRegion = USimulationStateReading.getRegion(simState, fieldAccess.getParent());
		// An unresolved parent region means the owner is unknown, so the call is not excluded.
		if (parrentRegion == null) {
			return false;
		}
		// Both conditions are needed: a field of a new object that was assigned on the path holds
		// a value set by that path and is still mocked.
		return isRegionOfNewInstanceObj(ruleState, parrentRegion) && !hasFieldBeenOverwritten(fieldAccess, ruleState);
	}

	/**
	 * This function check if field has been overwritten by assignment operator
	 * @param fieldAccess - The field operator which will be checked
	 * @param ruleState - The state of precondition rule
	 * @return true if field has been overwritten by assignment operator
	 */
	private boolean hasFieldBeenOverwritten(FieldAccess fieldAccess, PreconditionRuleState ruleState) {
		FlowPath path = ruleState.getPath();
		// Scans backward from the last element; any definition of the same field anywhere on the
		// path counts as an overwrite.
		IFlowPathElementPointer pointer = path.getLastElementPointer();
		while (pointer != null) {
			IPathElement element = pointer.getPathElement();
			if (element instanceof ISingleDefinition) {
				ISingleDefinition singDef = (ISingleDefinition) element;
				ILValue defVar = singDef.getDefinedVariable();
				// Match is by equality of the field access expression, so an assignment through a
				// different expression to the same field is not seen here.
				if (defVar.equals(fieldAccess)) {
					return true;
				}
			}
			pointer = pointer.getPrevious();
		}
		return false;
	}
}
