/*
 * Signals that no graph is available for a method; the message gets the method appended, and a
 * ParasoftException with that same text is set as the cause.
 */
package com.ellelia.flowanalysis.common.cfg.exceptions;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.common.ParasoftException;

public class GraphNotAvailableException extends LocalGraphCreationException {

	private static final long serialVersionUID = -7686566604250018433L;

   public GraphNotAvailableException(IModelMethod member, String sMessage) {
      super(member, createMessage(member, sMessage), new ParasoftException(createMessage(member, sMessage)));
   }

}
