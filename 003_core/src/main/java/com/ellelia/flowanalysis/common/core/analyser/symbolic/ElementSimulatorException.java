/*
 * Exception that wraps a cause. ElementSimulator.process and its throwException hook declare it.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.xtest.common.ParasoftException;

public class ElementSimulatorException extends ParasoftException
{
  
  public ElementSimulatorException(Throwable cause)
  {
    super(cause);
  }

  ///////////////////////////////////////
  // constants

  private static final long serialVersionUID = -2630288678101164564L;	
}
