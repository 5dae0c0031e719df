package com.ellelia.flowanalysis.common.cfg.expression;

/*
 * Representation of any unknown parameter
 */
public interface IParameter extends IScopedVariable {

   public static final IParameter[] EMPTY = new IParameter[0];

   /**
    * Position of the parameter in the call or signature.
    */
   public int getIndex();

}
