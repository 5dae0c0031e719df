package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;

/**
 * Every simulator of flow path element should implement this interface.
 */
public interface IPathElementSimulator {

   /**
    * Processes flow path element under given element pointer.
    *
    * @param context Simulation context.
    * @param pointer Pointer to flow path element.
    * @return <code>true</code> to indicate that flow path element has been processed correctly,
    *   <code>false</code> otherwise.
    * @throws ElementSimulatorException if there was an error during simulation.
    */
   boolean process(ISimulationContext context, IFlowPathElementPointer pointer)
         throws ElementSimulatorException;

}
