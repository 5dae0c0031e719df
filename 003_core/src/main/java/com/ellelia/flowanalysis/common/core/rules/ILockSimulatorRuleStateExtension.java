package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;

/**
 * Interface for simulators extending rule states. Allows for cloning, so that
 * simulators needn't initialize state data at each simulation step.
 * 
 */
public interface ILockSimulatorRuleStateExtension extends IDeepCloneable {

   /**
    * @return path for which this state object is valid
    */
   FlowPath getLastPath();

   /**
    * Updates the path for which this state object is valid.
    */
   void setLastPath(FlowPath path);

}
