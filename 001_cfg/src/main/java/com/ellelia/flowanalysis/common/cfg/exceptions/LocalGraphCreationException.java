/*
 * Base for graph-creation failures tied to one method: the constructor stores the method for
 * getMethod, and createMessage lets subclasses append a line separator, the text "for method: "
 * and the method's string form to a message.
 */
package com.ellelia.flowanalysis.common.cfg.exceptions;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.IStringConstants;

public abstract class LocalGraphCreationException extends GraphCreationException {

	private static final long serialVersionUID = 3248599282716827976L;

	private IModelMethod _method = null;

  protected LocalGraphCreationException(IModelMethod method, String sMessage, Throwable cause) {
    super(sMessage, cause);
     _method = method;
  }


  public final IModelMethod getMethod()
  {
     return _method;
  }


  protected static String createMessage(IModelMethod method, String sMessage)
  {
     return sMessage + IStringConstants.LINE_SEPARATOR + "for method: " + method;
  }
}
