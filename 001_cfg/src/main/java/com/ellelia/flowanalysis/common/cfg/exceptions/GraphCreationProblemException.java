/*
 * Reports a problem with one method's code; all constructors end in the three-argument one, which
 * appends the method to the message before passing it up.
 */
package com.ellelia.flowanalysis.common.cfg.exceptions;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.common.ParasoftException;

/**
 * Thrown in case of problems with processing of methods code during graph creation.
 */
public class GraphCreationProblemException extends LocalGraphCreationException {
	
	private static final long serialVersionUID = 1L;

  public GraphCreationProblemException(IModelMethod member, String sMessage) {
    // Without a given cause, a ParasoftException carrying the full message is created as the
    // cause.
    this(member, sMessage, new ParasoftException(createMessage(member, sMessage)));
  }

  public GraphCreationProblemException(IModelMethod member, Throwable cause) {
    // A null message from the cause ends up as the text null in the message.
    this(member, cause.getMessage(), cause);
  }

  public GraphCreationProblemException(IModelMethod member, String sMessage, Throwable cause) {
    super(member, createMessage(member, sMessage), cause);
  }
}
