/*
 * Exception that carries a message together with the method it concerns, both passed unchanged to
 * the superclass constructor.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.common.ParasoftException;

public class MultipleGraphsException extends ParasoftException {

  private static final long serialVersionUID = -4565515480563947531L;

  public MultipleGraphsException( String message, IModelMethod method ) {
    super( message, method );
  }

}
