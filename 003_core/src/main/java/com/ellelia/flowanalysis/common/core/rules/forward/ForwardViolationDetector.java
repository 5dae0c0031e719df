/*
 * Detects violations on forward paths and keeps tracked regions flowing through simulated
 * elements. After each element, the inherited post-simulation step runs and errno and volatile
 * state are set to unknown. At the method exit of a boxing or unboxing call, the tracking on the
 * source value's region is copied to the region of the defined variable. It can also record the
 * names of tracked regions on the path, but only for tracked sets that ask for names and only at
 * elements that have a source location and are not array initialisations, elements of temporary
 * arrays, or writes to the #parent field.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.ITransferProvider;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.util.BoxedTypesUtil;
import com.ellelia.flowanalysis.common.core.util.UErrno;
import com.ellelia.flowanalysis.common.core.util.UVolatile;

public class ForwardViolationDetector extends ViolationDetector {

    public ForwardViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
        super(ruleState);
    }

    public final ITransferProvider getTransferProvider() {
        return ForwardTransferProvider.INSTANCE;
    }

    @Override
    protected String getPointDescription() {
        return "P"; //$NON-NLS-1$
    }

    public void postSimulation(IPathElement element) {
        super.postSimulation(element);
        // Runs after the inherited step for every element, whatever its kind, so both values are
        // unknown from here on.
        UErrno.setErrnoToUnknown(getSimulationContext());
        UVolatile.setVolatileToUnknown(getSimulationContext());
      
        // Boxing and unboxing calls carry the tracking from the source value to the result
        if(element instanceof MethodExit){
        	IMethodCall methodCall = ((MethodExit)element).getMethodCall();
        	PathSimulationState state = getSimulationContext().getSimulationState();
        	// For autoboxing, the source is the first argument (for example, the primitive passed
        	// in); for unboxing, it is the object the method is called on.
        	if(BoxedTypesUtil.isThisAutoboxingMethodCall(methodCall)){	        	      	
        		ISimpleExpression param = methodCall.getParameters()[0];
        		ILValue definedVar = methodCall.getDefinedVariable();
        		// Tracking is copied only when the source is an lvalue, a result variable exists
        		// and both regions resolve; otherwise it is not carried over.
        		if(param instanceof ILValue && definedVar != null){
        			Region region1 = USimulationStateReading.getRegion(state, (ILValue)param);
        			Region regionTemp = USimulationStateReading.getRegion(state, definedVar);
        			if(region1 != null && regionTemp != null){
        				getSimulationContext().getListener().copyTracking(region1, regionTemp);  	           		
        			}
        		}
        	}else if(BoxedTypesUtil.isThisUnboxingMethodCall(methodCall)){
        		ITyped targetObject = methodCall.getTargetObject();
        		ILValue definedVar = methodCall.getDefinedVariable();
        		// Same conditions as the boxing case, with the target object in place of the first
        		// argument.
        		if(targetObject instanceof ILValue && definedVar != null){
	        		Region region1 = USimulationStateReading.getRegion(state, (ILValue)targetObject);
	        		Region regionTemp = USimulationStateReading.getRegion(state, definedVar);
	        		if(region1 != null && regionTemp != null){
	        			getSimulationContext().getListener().copyTracking(region1, regionTemp);  	           		
	        		}
        		}
        	}
        }
    }
    
	/**
	 * Called per path element: returns early for elements the filter rejects, then saves names
	 * only from tracked sets that want region names.
	 */
	public void saveTrackedRegionNamesOnPathElement(IPathElement element){
		if(!shouldSaveRegName(element)){
			return;
		}
		for (TrackedSet trackedSet : getState().getTrackedSetsArrayList())
		{
			if (!trackedSet.shouldTrackRegionNames()) continue;
			saveTrackedRegionNamesOnPathElement(trackedSet);
		}
	}

	private void saveTrackedRegionNamesOnPathElement(TrackedSet trackedSet){
		for (Region region : trackedSet){			
			saveRegNameOnPathElement(region);
		}
	}

	private void saveRegNameOnPathElement(Region region) {
		String sRegName = USimulationStateReading.getRegionName(region, getState());
		// Regions whose name is null or empty are skipped, so nothing is written for them.
		if(sRegName == null || sRegName.equals("")){
			return;
		}
		// The name is stored through the current path's simulation state, with that path passed
		// along.
		getPath().getSimulationState().saveRegNameOnPathElement(region, sRegName, getPath());
	}

	private boolean shouldSaveRegName(IPathElement element) {
		// Elements with no source location are rejected before any other test.
		if(element.getCfgElement().getSourceLocation() == null){
			return false;
		}
		if(element instanceof ISingleDefinition){
			ISingleDefinition singleDef = (ISingleDefinition)element;
			ILValue definedVar = singleDef.getDefinedVariable();			
			IExpression defExp = singleDef.getDefiningExpression();
			// For example, a definition whose expression builds an array initialisation gives
			// false here, as does a store into an element of a temporary array.
			if (defExp instanceof ArrayInitExpression){
				return false;
			}			
			if (definedVar instanceof ArrayElementAccess &&
				((ArrayElementAccess)definedVar).getArray() instanceof TemporaryVariable){
				return false;
			}
			// Writes to a field named #parent are also skipped; every other element, including
			// those that are not single definitions, returns true.
			if (definedVar instanceof FieldAccess && ((FieldAccess)definedVar).getField().getName().equals("#parent")){ //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}
}
