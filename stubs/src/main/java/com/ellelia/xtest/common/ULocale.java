// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

import java.util.Locale;

/**
 * Facts about the default locale of the JVM.
 */
public final class ULocale {

  private ULocale() {
  }

  public static boolean isJapanese() {
    return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
  }
}
