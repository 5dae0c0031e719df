package com.ellelia.flowanalysis.common.core.lang.cpp.rules;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

/**
 * Messages for C/C++ rule enforcers.
 * 
 */
public final class Messages extends ExternalNLS {

  /**
   * Filled from the external message bundle; takes one argument, the list of parameters.
   */
  public static String BAD_FREE_FUNCTION_RULE_MESSAGE;

  static {
    // initialize resource bundle
    ExternalNLS.initExternalMessages( Messages.class );
  }

  private Messages() {}

}
