/*
 * Holds the last path stored by LockSimulator.setConstraints for a rule state; it starts null,
 * which makes wasLastLockUnsuccessful report success.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public class LockSimulatorRuleStateExtension implements ILockSimulatorRuleStateExtension
{
    private FlowPath _lastPath;
    
    public LockSimulatorRuleStateExtension()
    {
        _lastPath = null;
    }
    
    @Override
    public FlowPath getLastPath()
    {
        return _lastPath;
    }
    
    @Override
    public void setLastPath(FlowPath path)
    {
        this._lastPath = path;
    }
    
    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException
    {
        // The clone is registered in the map and gets its own FlowPath.clone() copy instead of
        // sharing the object, since wasLastLockUnsuccessful appends to the stored path.
        LockSimulatorRuleStateExtension clone = (LockSimulatorRuleStateExtension)super.clone();
        clones.put(this, clone);
        if (_lastPath != null)
            clone._lastPath = _lastPath.clone();
        return clone;
    }

}
