package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;

/**
 * This interface should be implemented by objects which wish to retrieve
 * access to simulation context and modifications processor in order to perform
 * changes in simulation.
 */
public interface IModification {


   /**
    * Performs actual modification of simulation.
    *
    * @param context Context used for simulation.
    * @param modifications Current modifications queue. If modification made
    *   by this object adds any modifications to be applied, they should be
    *   added to the end of current queue.
    */
   public void apply( ISimulationContext context, Modifications modifications);

}
