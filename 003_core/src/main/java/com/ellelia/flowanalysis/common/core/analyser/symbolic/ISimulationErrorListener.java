package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;

/**
 * Receives symbolic simulation related events.
 *
 */
public interface ISimulationErrorListener {

   /**
    * Informs listener that invalid cast has been used in simulated code.
    */
   void errorInvalidCast();

   /**
    * Informs listener that an array out of bounds exception will be thrown in simulated code.
    */
   void errorArrayOutOfBounds();

   /**
    * Informs listener that a division by zero will be thrown in simulated code.
    *
    * @param object Expression that triggers division by zero.
    */
   void errorDivisionByZero(ISimpleExpression object);

   /**
    * Informs listener that a null pointer exception will be thrown in simulated code.
    *
    * @param object Region triggering null dereference.
    */
   void errorNullPointerDereference(Region object);

   /**
    * Informs listener that a number format exception will be thrown in simulated code.
    */
   void errorNumberFormat();

}
