package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;

/**
 * Interface of parameters required by symbolic simulation.
 * 
 * @see SimulationGuide
 */
public interface ISimulationGuide {

   /**
    * Returns choice of binary methods execution.
    *
    * @return Value from ISimulationProperties.BinaryMethodsExecutionMode which corresponds with
    *         execution mode for binary methods to be used.
    */
   BinaryMethodsExecutionMode getBinaryMethodsExecutionMode();

   /**
    * Returns true, if undefined behavior in code (signed integer overflows, left shifts of negative
    * values) should be omitted within symbolic simulation, i.e. connected exit points should be
    * analyzed.
    *
    * @return true, if undefined behavior in code should be omitted within symbolic simulation.
    */
   boolean undefinedBehaviorAllowed();

   /**
    * Returns reference to MethodInfoProvider object, which will be used during symbolic simulation.
    *
    * @return Reference to MethodInfoProvider instance.
    */
   IMethodInfoProvider getMethodInfoProvider();
   
   /**
    * Returns whether provided region should be removed on simulation if it is not required
    * anymore.
    * 
    * @return Whether provided region should be removed on simulation if it is not required
    *         anymore.
    */
   boolean canBeRemoved( Region region) ;

   /**
    * Returns whether symbolic simulation should consider not-used fields to have initial
    * symbolic values. If this property is set to false simulation should assume such
    * fields to have default java value (for object it is null).
    *
    * @return Whether symbolic simulation should consider not-used fields to have initial
    *         symbolic values.
    */
   boolean initializeNotUsedFields();      
}
