package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.xtest.common.ParasoftRuntimeException;

/**
 * Exception thrown during processing path.
 * It stores path itself in it. 
 */
public class PathProcessingException extends ParasoftRuntimeException {

  /**
   * This exception carries the path that was being processed, so that callers can report it.
   */
  private static final long serialVersionUID = -253469481286441970L;
  
  private final FlowPath _path;
  
  /**
   * Constructor.
   * @param sMessage Exception message.
   * @param path Path stored in exception.
   */
  public PathProcessingException(String sMessage, FlowPath path, Throwable cause) {
    super(sMessage, cause);
    _path = path;
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // toString shows only the stored path and not the message. A null path throws a
    // NullPointerException here.
    return "Path: " + _path.toString();
  }

}
