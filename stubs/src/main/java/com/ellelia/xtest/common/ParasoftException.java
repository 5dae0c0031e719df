// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

/**
 * Base checked exception of the host framework. A message may be given as a constant part plus
 * additional information; the two are then joined on separate lines.
 */
public class ParasoftException extends Exception {

  private static final long serialVersionUID = 1L;

  public ParasoftException(String sMessage) {
    super(sMessage);
  }

  public ParasoftException(String sConstantMessage, Object additionalInfo) {
    super(createMessage(sConstantMessage, additionalInfo));
  }

  public ParasoftException(String sMessage, Throwable cause) {
    super(sMessage, cause);
  }

  public ParasoftException(String sConstantMessage, Object additionalInfo, Throwable cause) {
    super(createMessage(sConstantMessage, additionalInfo), cause);
  }

  public ParasoftException(Throwable cause) {
    super(cause);
  }

  /**
   * @return the head, a line separator and the information; a null part is left out with its
   *         separator
   */
  public static String createLineSeparatedMessage(String sHeadMessage, String sInformationMessage) {
    if (sHeadMessage == null) {
      return sInformationMessage;
    }
    if (sInformationMessage == null) {
      return sHeadMessage;
    }
    return sHeadMessage + IStringConstants.LINE_SEPARATOR + sInformationMessage;
  }

  static String createMessage(String sConstantMessage, Object additionalInfo) {
    return createLineSeparatedMessage(sConstantMessage,
        additionalInfo == null ? null : String.valueOf(additionalInfo));
  }
}
