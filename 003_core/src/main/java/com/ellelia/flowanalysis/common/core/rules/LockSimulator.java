/*
 * Replays path elements onto a stored last path to see whether it stays feasible, and records
 * return-value and parameter constraints on a copy of a path. setConstraints reads the constraints
 * of a ResourceMethodDescriptor or CorrectValueMethodDescriptor for a MethodExit and applies each
 * to the region of the result or of an lvalue argument. If any was applied, the modified copy is
 * stored as the state's last path. wasLastLockUnsuccessful later appends the newest element of the
 * current path to that stored path and runs process on it, so it can only return true once
 * setConstraints has stored a path.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.models.CorrectValueMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ResourceMethodDescriptor;

public class LockSimulator extends PathValiditySimulator
{
    public LockSimulator()
    {
        super(null);
    }
    
    /** return flag determining if the last path (we try to add) was unsuccessful */
    public boolean wasLastLockUnsuccessful(ILockSimulatorRuleStateExtension state, FlowPath actualPath, PathBuildingEnvironment environment)
    {
        FlowPath lastPath = state.getLastPath();
    
        // Without a stored path there is nothing to check and success is reported.
        if (lastPath == null)
            return false;
        
        IFlowPathElementPointer elementToAdd = actualPath.getLastElementPointer();
        // This appends to the stored path object itself, so each call extends it further.
        lastPath.addLast(elementToAdd.getPathElement());
        // A false result from process means the element cannot be added under the stored
        // constraints.
        if (!process(lastPath.getSimulationContext(), elementToAdd))
            return true;
        
        return false;
    }
    
    /** Holds a path that is cloned lazily before its first modification; the _cloned flag tells whether that happened. */
    private static class PathWithCloneState
    {
        private FlowPath _path;
        private boolean _cloned;
        
        private PathWithCloneState(FlowPath path)
        {
            _cloned = false;
            this._path = path;
        }
        
        /**
         * Clones at most once and leaves the caller's path untouched; the copy's rule listeners
         * are removed before any constraint is applied to it.
         */
        private void makeCloneIfNecessary()
        {
            if (!_cloned)
            {
                _path = _path.clone();
                (_path.getSimulationContext()).removeRuleListeners();
                _cloned = true;
            }
        }
    }
   
    public static void setConstraints(MethodExit methodExit, ModelMethodDescriptor methodDescriptor, ILockSimulatorRuleStateExtension state, FlowPath path)
    {
        //substitution for call by reference
        PathWithCloneState pathWithCloneState = new PathWithCloneState(path);
        
        //sets return value constraint
        ILValueConstraint returnValueConstraint = null;
        // Other descriptor kinds give no return constraint, and setParametersConstraints finds
        // none for them either.
        if (methodDescriptor instanceof ResourceMethodDescriptor)
        {
            returnValueConstraint = ((ResourceMethodDescriptor)methodDescriptor).getReturnValueConstraint();
        }
        else if ((Object)methodDescriptor instanceof CorrectValueMethodDescriptor)
        {
            returnValueConstraint = ((CorrectValueMethodDescriptor)(Object)methodDescriptor).getReturnValueConstraint();
        }
        if (returnValueConstraint != null)
        {
            ILValue definedVariable = methodExit.getMethodCall().getDefinedVariable();
            //when a method's result is assigned to a variable, we can get region
            Region returnValueRegion = null;
            if (definedVariable != null)
            {
                // This lookup on the original path only reads, so no copy is made when there is no
                // region.
                returnValueRegion = USimulationState.getRegion(pathWithCloneState._path.getSimulationContext(), definedVariable);
            }
            //we only add constraint if the region exists
            if (returnValueRegion != null)
            {   
                pathWithCloneState.makeCloneIfNecessary();
                // Looked up again so the region comes from the copy's context, not the original's.
                returnValueRegion = USimulationState.getRegion(pathWithCloneState._path.getSimulationContext(), definedVariable);
                ULValueConstraint.applyRegionConstraint((SimulationBasedRuleEnforcer.RuleState)(pathWithCloneState._path.getState()), returnValueRegion, returnValueConstraint);
            }
        }

        //sets constraints for parameters
        setParametersConstraints(methodDescriptor, methodExit, pathWithCloneState);
        
        //we modify the last path when appropriate (we need to make a clone)
        if (pathWithCloneState._cloned)
            state.setLastPath(pathWithCloneState._path);
    }
    
    /** Auxiliary method to set parameters constraints */
    private static void setParametersConstraints(ModelMethodDescriptor methodDescriptor, MethodExit methodExit, PathWithCloneState pathWithCloneState)
    {
        IMethodCall methodCall = methodExit.getMethodCall();
        //for each parameter (with index i) we get the constraint
        for (int i = 0; i < methodCall.getParameters().length; i++)
        {
            ILValueConstraint constraint = null;
            if (methodDescriptor instanceof ResourceMethodDescriptor)
            {
                constraint = ((ResourceMethodDescriptor)methodDescriptor).getParameterConstraint(i);
            }
            else if ((Object)methodDescriptor instanceof CorrectValueMethodDescriptor)
            {
                constraint = ((CorrectValueMethodDescriptor)(Object)methodDescriptor).getParameterConstraint(i);
            }   
            if (constraint != null)
            {
                
                ISimpleExpression exoression = methodCall.getParameters()[i];
                //if it is lvalue (and not an expression), we get the region
                if (exoression instanceof ILValue)
                {
                    // Arguments that are not lvalues, or whose region is not found, get no
                    // constraint and cause no copy.
                    Region region = USimulationStateReading.getRegion(pathWithCloneState._path.getSimulationState(), (ILValue)(methodCall.getParameters()[i]));
                    
                    if (region != null)
                    {
                        pathWithCloneState.makeCloneIfNecessary();

                        region = USimulationStateReading.getRegion(pathWithCloneState._path.getSimulationState(), (ILValue)(methodCall.getParameters()[i]));
                        //if the region refers to another region, the constraint is set on the target
                        Region refTarget = USimulationStateReading.getReferenceTarget(pathWithCloneState._path.getSimulationState(), region);
                        // Example: if argument i's region refers to region R, the constraint goes
                        // on R instead of the argument's own region; only one level of reference
                        // is followed.
                        if (refTarget != null)
                            region = refTarget;
                        ULValueConstraint.applyRegionConstraint((SimulationBasedRuleEnforcer.RuleState)(pathWithCloneState._path.getState()), region, constraint);
                    }
                }
            }
        }
    }
}
