/*
 * Checked exception for language model failures, built from a message, a cause, or both, and
 * declared by ITypeInfoProvider.getThisReferenceType.
 */
package com.ellelia.flowanalysis.common.language;

public class LanguageModelException extends Exception {

  private static final long serialVersionUID = 1410261699746041911L;

  public LanguageModelException( Throwable nestedException ) {
    super( nestedException );
  }

  /**
   * @param sMessage
   */
  public LanguageModelException( String sMessage ) {
    super( sMessage );
  }

  /**
   * @param sMessage
   */
  public LanguageModelException( String sMessage, Throwable nestedException ) {
    super( sMessage, nestedException );
  }
}
