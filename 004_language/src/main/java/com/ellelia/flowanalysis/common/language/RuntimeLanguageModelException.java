package com.ellelia.flowanalysis.common.language;

import com.ellelia.xtest.common.ParasoftRuntimeException;

/**
 * Runtime version of {@link LanguageModelException}.
 * 
 * 
 * @see LanguageModelException
 */
public final class RuntimeLanguageModelException extends ParasoftRuntimeException {

  /** Serial version UID. */
  private static final long serialVersionUID = 5856184927773046669L;

  //////////////////////////////////////////////////////////////////////
  /**
   * Constructor.
   */
  public RuntimeLanguageModelException(LanguageModelException cause) {
    // Wraps the checked exception so it can leave methods that declare no checked exceptions.
    super(cause);
  }

}
