package com.ellelia.flowanalysis.common.core.rules.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for rule messages built from message patterns.
 */
public final class UMessage {

  /**
   * An argument placeholder of a message pattern, such as {0} or {1,number}.
   */
  private static final Pattern _PLACEHOLDER = Pattern.compile("\\{\\d+(,[^}]*)?\\}"); //$NON-NLS-1$

  private UMessage() {
    // utility class
  }

  /**
   * Finds the pattern a message was built from. A message matches a pattern when it equals the
   * pattern, or when it equals the pattern with every placeholder replaced by some text.
   *
   * @param aMessagePatterns message patterns, checked in order
   * @param sMessage a message pattern or a formatted message
   * @return index of the first matching pattern, -1 if none matches or the message is null
   */
  public static int getIndexOfMessage(String[] aMessagePatterns, String sMessage) {
    if (sMessage == null || aMessagePatterns == null) {
      return -1;
    }
    // Exact equality is tried on every pattern before any regex. A message that is itself a
    // pattern therefore maps to that pattern, even when an earlier pattern could produce the same
    // text by filling its placeholders.
    for (int i = 0; i < aMessagePatterns.length; i++) {
      if (sMessage.equals(aMessagePatterns[i])) {
        return i;
      }
    }
    for (int i = 0; i < aMessagePatterns.length; i++) {
      // Null patterns are skipped here and in the loop above. The regex is compiled again on every
      // call.
      if (aMessagePatterns[i] != null && toRegex(aMessagePatterns[i]).matcher(sMessage).matches()) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Literal parts of the pattern are matched as they are (with doubled apostrophes read as one),
   * placeholders match any text.
   */
  private static Pattern toRegex(String sPattern) {
    StringBuilder regex = new StringBuilder();
    Matcher matcher = _PLACEHOLDER.matcher(sPattern);
    int last = 0;
    while (matcher.find()) {
      // Quoting makes literal text such as "." or "(" match only itself. For example, "Value
      // ''{0}'' is {1}" gives quote("Value '"), (.*), quote("' is "), (.*).
      regex.append(Pattern.quote(unescape(sPattern.substring(last, matcher.start()))));
      regex.append("(.*)"); //$NON-NLS-1$
      last = matcher.end();
    }
    regex.append(Pattern.quote(unescape(sPattern.substring(last))));
    // DOTALL lets the text filled into a placeholder span line breaks.
    return Pattern.compile(regex.toString(), Pattern.DOTALL);
  }

  private static String unescape(String sLiteral) {
    return sLiteral.replace("''", "'"); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
