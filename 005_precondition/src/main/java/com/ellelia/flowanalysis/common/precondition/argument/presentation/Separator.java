package com.ellelia.flowanalysis.common.precondition.argument.presentation;

/**
 * Collection of the string separator used in the precondition mechanism for different
 * purposes.
 */
public class Separator
{
  /**
   * The separator used for the kind presentation. E.g. POINTER_DEREF.GLOBAL
   */
  public static final String KIND = ".";

  /**
   * The separator which is used for the type presentation.
   *
   * Example:
   * ...|[Ljava/lang/String;
   */
  public static final String TYPE = "|";

  /**
   * The separator used for the method call signature presentation.
   * 
   * Example:
   * ...|someMethod(Boolean)
   */
  public static final String SIGNATURE = "|";

  /**
   * The separator used in the wrapped expressions with simple operators signature lack in
   * the Precondition system in order to maintain the unwrapped version of the
   * presentation.
   */
  public static final String UNWRAPED_PRESENTATION = ".";
}
