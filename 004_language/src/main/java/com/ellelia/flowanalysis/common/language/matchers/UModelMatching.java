package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.collections.UMap;
import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;
import com.ellelia.xtest.common.matchers.CompositeOrSimpleMatcher;
import com.ellelia.xtest.common.matchers.FalseMatcher;
import com.ellelia.xtest.common.matchers.IMatchListener;
import com.ellelia.xtest.common.matchers.RegExpMatcher;
import com.ellelia.xtest.common.matchers.USimpleMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Provides a set of helper methods dealing with string matching within U-Language.<br>
 * 
 */
public class UModelMatching
{
  // PUBLIC INTERFACE
  //####################################################################

  public static final String REGULAR_EXPRESSION_PREFIX = "regex:"; //$NON-NLS-1$
  public static final String WILD_EXPRESSION_PREFIX = "wild:"; //$NON-NLS-1$

  // PUBLIC INTERFACE
  //####################################################################

  /**
   * Normal matches method is not satisfying enough, when it's required to match two wildcard
   * expressions. Returns <code>true</code> if specified string matches specified pattern. If
   * specified pattern is plain text, then it matches the string by equality. Otherwise it is
   * expected to be a regular or wildcard expression.
   * @param sPattern regular expression, wildcard expression or plain text to match
   * @param sValue string with raw data
   * @return <code>true</code> if data matches specified pattern and <code>false</code> otherwise
   */
  public static boolean matches(String sPattern, String sValue) {
    // A null pattern is neither regex nor wildcard, so the equality branch is taken and throws
    // NullPointerException.
    boolean bIsRegExp = isRegExp(sPattern);
    boolean bIsWildExp = isWildExp(sPattern);

    // if this is not a pattern, then match by equality
    if (!bIsRegExp && !bIsWildExp) {
      return sPattern.equals(sValue);
    }

    // A wildcard is first converted into a "regex:"-prefixed expression, so stripPatternSpecifier
    // below removes that regex prefix.
    if (bIsWildExp) {
      sPattern = transformWildIntoRegExp(sPattern);
    }

    // Pattern.matches already requires the whole input to match. The explicit anchors do not
    // change the result.
    return Pattern.matches('^' + stripPatternSpecifier(sPattern) + '$', sValue);
  }

  /**
   * Returns true if the specified string is a regular expression. The regular expression must start
   * with the specific prefix listed in REGULAR_EXPRESSION_PREFIX
   * @param sValue value to be tested
   * @return true if the value is a regular expression
   */
  public static boolean isRegExp(String sValue) {
    if (sValue == null) {
      return false;
    }
    return sValue.startsWith(REGULAR_EXPRESSION_PREFIX);
  }

  /**
   * Determines if specified string is a wildcard expression.
   * @param sValue value to be tested
   * @return <code>true</code> if value is a wildcard expression
   */
  public static boolean isWildExp(String sValue) {
    if (sValue == null) {
      return false;
    }
    return sValue.startsWith(WILD_EXPRESSION_PREFIX);
  }

  /**
   * If pattern contains regular expression or wildcard expression specifier, it strips it and
   * returns the contained 'raw' pattern. Otherwise returns the original string.
   * @param sValue pattern from which specifier should be stripped
   * @return string without specifier
   */
  public static String stripPatternSpecifier(String sValue) {
    if (isRegExp(sValue)) {
      // The regex prefix is checked first. The two prefixes cannot both apply, since they differ
      // in their first letter.
      return sValue.substring(REGULAR_EXPRESSION_PREFIX_LENGTH);
    }
    if (isWildExp(sValue)) {
      return sValue.substring(WILD_EXPRESSION_PREFIX_LENGTH);
    }
    return sValue;
  }

  /**
   * Method conacts two strings. One of them may be a regular or wildcard expression. In that case
   * the other string will treated as an expression and appended to the first string respectively.
   * @param sFirst first string
   * @param sSecond second string, that will be added to the first
   * @return concatenated string
   */
  public static String concatStrings(String sFirst, String sSecond) {
    // The result is a regex if either side is a regex, otherwise a wildcard if either side is a
    // wildcard, otherwise plain text. A plain side is escaped so that it stays literal inside the
    // resulting expression type.
    boolean bFirstRegExp = isRegExp(sFirst);
    boolean bFirstWildExp = isWildExp(sFirst);
    boolean bSecondRegExp = isRegExp(sSecond);
    boolean bSecondWildExp = isWildExp(sSecond);

    if (bFirstRegExp) {
      if (bSecondRegExp) {
        return sFirst + stripPatternSpecifier(sSecond);
      }
      if (bSecondWildExp) {
        // Converts the wildcard into regex syntax before appending, so its '*' becomes ".*" and
        // its '.' and '$' are escaped.
        return sFirst + stripPatternSpecifier(transformWildIntoRegExp(sSecond));
      }
      return sFirst + escapeDotsAndDollars(sSecond);
    }
    if (bFirstWildExp) {
      if (bSecondRegExp) {
        // A wildcard combined with a regex is promoted to a regex. The first part is converted and
        // given a single "regex:" prefix.
        return REGULAR_EXPRESSION_PREFIX
            + stripPatternSpecifier(transformWildIntoRegExp(sFirst))
            + stripPatternSpecifier(sSecond);
      }
      if (bSecondWildExp) {
        return sFirst + stripPatternSpecifier(sSecond);
      }
      // In wildcard syntax only '*' is special, so escaping it is enough to keep plain text
      // literal.
      return sFirst + escapeAsterisks(sSecond);
    }

    if (bSecondRegExp) {
      // Only '.' and '$' are escaped. Other metacharacters in sFirst keep their regex meaning.
      return REGULAR_EXPRESSION_PREFIX + escapeDotsAndDollars(sFirst) + stripPatternSpecifier(sSecond);
    }
    if (bSecondWildExp) {
      return WILD_EXPRESSION_PREFIX + escapeAsterisks(sFirst) + stripPatternSpecifier(sSecond);
    }
    // Two plain strings are joined as is. A null argument yields the text "null".
    return sFirst + sSecond;
  }

  /**
   * Extracts it's name form it's fully-qualified name.
   * Method traverses the argument string from left to right until it finds
   * portion with special characters or until it finds the last point.
   * @param sFullyQualifiedTypeName fully-qualified type name, optionally with a prefix ending in ':'
   * @return the type name
   */
  public static String extractTypeName(String sFullyQualifiedTypeName) {
    // When there is no ':', iColonIndex is -1, so the scan starts at index 0 and the prefix
    // substring is empty. A prefix such as "regex:" is kept in front of the result.
    int iColonIndex = sFullyQualifiedTypeName.indexOf(':');
    int iColonOrDotIndex = iColonIndex + 1;
    int iNextColonOrDotIndex = iColonIndex + 1;
    // Skips dot-separated segments that hold no regex metacharacters and stops at the first
    // segment that does. Whatever follows the last skipped dot is the type name. Example:
    // "regex:java.lang.Str.*" gives "regex:Str.*".
    while ((iColonOrDotIndex = sFullyQualifiedTypeName.indexOf('.', iNextColonOrDotIndex)) != -1) {
      // An empty segment, as in "a..b", contains no metacharacters and is skipped.
      String sPackageName = sFullyQualifiedTypeName.substring(iNextColonOrDotIndex, iColonOrDotIndex);
      if (containsRegExp(sPackageName)) {
        break;
      }
      // advances iterator
      iNextColonOrDotIndex = iColonOrDotIndex + 1;
    }
    return sFullyQualifiedTypeName.substring(0, iColonIndex + 1)
        + sFullyQualifiedTypeName.substring(iNextColonOrDotIndex);
  }

  /**
   * Sorts the specified matching strings into the three separate collections.
   * The intention is to separate the matchers based on the performance. No matter how they where prepared,
   * the simplest match is the comparison. Then simple checking whether a string starts with another one should be used.
   * And as the last but not least, the regular expressions.<br>
   * In short:
   * - exact matchers
   * - starts with
   * - splittable regular expressions (stored with the exact matchers)
   * - regular expressions
   * @param exactEntities map containing entries that should be matched in mathematical sense - no regular expressions and case-sensitive comparisons
   * @param startsWithEntities map containing entries that should be matched based on Y starting with X - no regular expressions and case-sensitive comparisons
   * @param regexpEntities map containing entries that should be matched based on the regular expressions
   * @param entities the entries that should be sorted into specific collection
   * @param caseSensitive true to use case-sensitive comparisons 
   * @param resolver resolver that resolves the conflicts in the splittable regular expressions
   */
  public static <A> void sortMatchingStrings(final Map<String, A> exactEntities, final Map<String, A> startsWithEntities, final Map<String, A> regexpEntities, final Map<String, A> entities, boolean caseSensitive, final IRegexSplittingConflictsResolver resolver) {

    for (Map.Entry<String, A> element : entities.entrySet()) {
      final String entity = element.getKey();
      // Returns null for plain text and for a null key, and a "regex:"-prefixed expression
      // otherwise. Wildcards are converted here, so every later branch only sees regular
      // expressions.
      String regularExpression = getRegexForNonSimpleExpression(entity);
      final A value = element.getValue();
      if ((entity == null)
          || (regularExpression == null)) {
        if ((entity != null) && !caseSensitive) {
          // case-insensitive plain text - matched literally by a regex matcher
          regexpEntities.put(Pattern.quote(entity), value);
          continue;
        }
        // plain text - matched exactly
        exactEntities.put(entity, value);
        continue;
      }

      // regular or wildcard expression
      regularExpression = stripPatternSpecifier(regularExpression);

      // The exact and starts-with maps compare case-sensitively, so a case-insensitive expression
      // always stays a regex matcher.
      if (!caseSensitive) {
        regexpEntities.put(regularExpression, value);
        continue;
      }

      // case-sensitive regular expressions
      {
        // containment expressions check
        final String entityToSplit = getEntityToSplit(regularExpression);
        if (entityToSplit != null) {
          // Each alternative becomes an exact key. When an alternative is already present, whether
          // from plain text or from an earlier split, the resolver decides which value to keep.
          // ERROR_RESOLVER throws IllegalStateException in that case.
          final String[] subEntities = entityToSplit.split("\\|"); //$NON-NLS-1$
          for (String subEntity : subEntities) {
            // A null previous value counts as no conflict. This is also the case when the existing
            // value was itself null.
            final A result = exactEntities.put(subEntity, value);
            if (result != null) {
              exactEntities.put(subEntity, (A) resolver.resolveConflict(result, value));
            }
          }
          continue;
        }
      }

      // starts with expressions check
      if (regularExpression.endsWith(_METHOD_NAME_WILDCARD)) {
        final String sPrefix = regularExpression.substring(0, regularExpression.length() - _METHOD_NAME_WILDCARD.length());
        // check prefix - it should not be empty and shouldn't contain any
        // special characters
        if ((sPrefix.length() != 0)
            && !containsRegExp(sPrefix)) {
          startsWithEntities.put(unmaskString(sPrefix), value);
          // above and below are mutually exclusive
          continue;
        }
      }

      // last resort - just use regular expression
      regexpEntities.put(regularExpression, value);
    }
  }

  /**
   * Checks if string contains only digits, letters or pipe symbols.
   * Strips the enclosing parentheses if present.
   * @param entity the string to check
   * @return entity without enclosing parentheses, if possible - otherwise null
   */
  public static String getEntityToSplit(final String entity) {
    // Returns the alternatives of a pattern like "(foo|bar)" or "foo|bar" as "foo|bar", so they
    // can be split into exact matches. Any character other than a letter, digit or '|' yields
    // null. The length > 1 check keeps a single "(" from being stripped to an empty string. An
    // empty entity returns "", which splits into a single empty alternative.
    String entityToSplit = entity;
    final int length = entity.length();
    if ((length > 1)
        && (entity.charAt(0) == '(')
        && (entity.charAt(length - 1) == ')')) {
      // exclusion of parentheses
      entityToSplit = entity.substring(1, length - 1);
    }
    final int length2 = entityToSplit.length();
    for (int i = 0; i < length2; ++i) {
      final char c = entityToSplit.charAt(i);
      if ((c != '|')
          && !Character.isLetterOrDigit(c)) {
        // not splittable
        return null;
      }
    }
    return entityToSplit;
  }

  /**
   * Converts a simple matcher expression into a Java regular expression. This is implemented as to
   * keep the backwards compatibility in the simple matched. If input string is a wild expression
   * then it is converted om regular expression. If it is just regular expression, it is passed as
   * is. Else <code>null</code> is returned.
   * @param entity simple matcher pattern
   * @return equivalent Java regular expression
   */
  public static String getRegexForNonSimpleExpression(final String entity) {
    String regularExpression = entity;
    boolean bTransformedExpression = false;
    if (isWildExp(regularExpression)) {
      regularExpression = UModelMatching.transformWildIntoRegExp(regularExpression);
      bTransformedExpression = true;
    } else {
      bTransformedExpression = UModelMatching.isRegExp(regularExpression);
    }
    if (!bTransformedExpression) {
      // plain text - not an expression
      return null;
    }
    return regularExpression;
  }

  /**
   * Generates the most effective matcher for given strings.
   * @param entities the strings to generate the matcher for
   * @param caseSensitive true to use case-sensitive comparisons
   * @param listener matching event listener
   * @param resolver resolver that resolves the conflicts in the splittable regular expressions
   * @return the optimal simple matcher
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(Map<String, A> entities, boolean caseSensitive, IMatchListener<A> listener, final IRegexSplittingConflictsResolver resolver) {
    // An empty map always matches nothing.
    if (entities.size() == 0) {
      return FalseMatcher.INSTANCE;
    }

    int size = entities.size();
    // we gather expressions that could be split - if there are no any meta-characters
    final Map<String, A> exactEntities = UCollection.createHashMap(size);
    final Map<String, A> startsWithEntities = UCollection.createHashMap(size);
    final Map<String, A> regexpEntities = UCollection.createHashMap(size);
    // sorts the elements according to the rules
    sortMatchingStrings(exactEntities, startsWithEntities, regexpEntities, entities, caseSensitive, resolver);

    // Capacity covers at most one exact matcher, one starts-with matcher and one matcher per
    // remaining regex.
    List<AbstractSimpleMatcher<A>> matchers = new ArrayList<AbstractSimpleMatcher<A>>(2 + regexpEntities.size());
    if (exactEntities.size() > 0) {
      matchers.add(USimpleMatcher.createExactMatcher(exactEntities, listener));
    }
    if (startsWithEntities.size() > 0) {
      matchers.add(USimpleMatcher.createStartsWithMatcher(startsWithEntities, listener));
    }
    if (regexpEntities.size() > 0) {
      // Each remaining regex gets its own matcher, because every one carries its own value.
      for (Map.Entry<String, A> element : regexpEntities.entrySet()) {
        matchers.add(new RegExpMatcher(element.getKey(), element.getValue(), caseSensitive, listener));
      }
    }

    // A single matcher is returned directly and is not wrapped in a composite.
    if (matchers.size() == 1) {
      return matchers.get(0);
    }
    return new CompositeOrSimpleMatcher<A>(matchers.toArray(new AbstractSimpleMatcher[matchers.size()]));
  }

  /**
   * Generates the most effective matcher for given strings.
   * Same as calling
   * <code>createSimpleMatcher(<i>entities</i>, true, <i>listener</i>, <i>resolver</i>);</code>.
   * @param entities the strings to generate the matcher for
   * @param listener matching event listener
   * @param resolver resolver that resolves the conflicts in the splittable regular expressions
   * @return the optimal simple matcher
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(Map<String, A> entities, IMatchListener<A> listener, final IRegexSplittingConflictsResolver resolver) {
    return createSimpleMatcher(entities, true, listener, resolver);
  }

  /**
   * Generates the most effective matcher for given strings.
   * Same as calling
   * <code>createSimpleMatcher(<i>entities</i>, <i>respectCase</i>, IMatchListener.TRUE_LISTENER, ERROR_RESOLVER);</code>.
   * @param entities the strings to generate the matcher for
   * @param respectCase true to use case-sensitive comparisons
   * @return the optimal simple matcher
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(Map<String, A> entities, boolean respectCase) {
    return createSimpleMatcher(entities, respectCase, IMatchListener.TRUE_LISTENER, UModelMatching.ERROR_RESOLVER);
  }

  /**
   * Generates the most effective matcher for given string.
   * Same as calling
   * <code>createSimpleMatcher(<i>entities</i>, caseSensitive, listener, ERROR_RESOLVER);</code>.
   * @param entity the string to generate the matcher for
   * @param caseSensitive true to use case-sensitive comparisons
   * @param listener event listener
   * @return simple matcher for given string
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(String entity, boolean caseSensitive, IMatchListener<A> listener) {
    // The single entity is associated with a null value.
    return createSimpleMatcher(UMap.asMap(new String[] { entity }, null), caseSensitive, listener, ERROR_RESOLVER);
  }

  /**
   * Generates the most effective matcher for given strings.<br>
   * Same as calling
   * <code>createSimpleMatcher(<i>entities</i>, <i>listener</i>, ERROR_RESOLVER);</code>.
   * @param entities the strings to generate the matcher for
   * @param listener matching event listener
   * @return the optimal simple matcher
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(String[] entities, IMatchListener<A> listener) {
    return createSimpleMatcher(UMap.asMap(entities, null), listener, UModelMatching.ERROR_RESOLVER);
  }

  /**
   * Generates the most effective matcher for given strings.<br>
   * Same as calling
   * <code>createSimpleMatcher(<i>entities</i>, true, IMatchListener.TRUE_LISTENER,ERROR_RESOLVER);</code>.
   * @param entities the strings to generate the matcher for
   * @return the optimal simple matcher
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(Map<String, A> entities) {
    return createSimpleMatcher(entities, IMatchListener.TRUE_LISTENER, UModelMatching.ERROR_RESOLVER);
  }

  /**
   * Generates the most effective matcher for given strings.
   * Same as calling
   * <code>createSimpleMatcher(<i>entities</i>.keys(), true, <i>listener</i>,ERROR_RESOLVER);</code>.
   * @param entities the strings to generate the matcher for
   * @param associatedObject the value to be associated with all strings in the <i>entities</i>
   *          array
   * @param listener matching event listener
   * @return the optimal simple matcher
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(String[] entities, A associatedObject, IMatchListener<A> listener) {
    return createSimpleMatcher(UMap.asMap(entities, associatedObject), listener, UModelMatching.ERROR_RESOLVER);
  }

  /**
   * Generates the most effective matcher for given string. Same as calling
   * <code>createSimpleMatcher(new String[] { entity }, associatedObject, listener);</code>.
   * @param entity the string to generate the matcher for
   * @param associatedObject the value to be associated with string <i>entity</i>
   * @param listener matching event listener
   * @return simple matcher for given string
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(String entity, A associatedObject, IMatchListener<A> listener) {
    return createSimpleMatcher(UMap.asMap(new String[] { entity }, associatedObject), listener, UModelMatching.ERROR_RESOLVER);
  }

  /**
   * Generates the most effective matcher for given string.
   * Same as calling <code>createSimpleMatcher(entity, respectCase, IMatchListener.TRUE_LISTENER);</code>.
   * @param entity the string to generate the matcher for
   * @param respectCase true to use case-sensitive comparisons
   * @return simple matcher for given set of strings
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(String entity, boolean respectCase) {
    return createSimpleMatcher(entity, respectCase, IMatchListener.TRUE_LISTENER);
  }

  /**
   * Generates the most effective matcher for given string.
   * Same as calling
   * <code>createSimpleMatcher(<i>entities</i>, true, <i>listener</i>);</code>.
   * @param entity the string to generate the matcher for
   * @param listener matching event listener
   * @return simple matcher for given set of strings
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(String entity, IMatchListener<A> listener) {
    return createSimpleMatcher(entity, true, listener);
  }

  /**
   * Generates the most effective matcher for given strings.
   * Same as calling
   * <code>createSimpleMatcher(
   <i>entities</i>,IMatchListener.TRUE_LISTENER);</code>.
   * @param entities the strings to generate the matcher for
   * @return the optimal simple matcher
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(String[] entities) {
    return createSimpleMatcher(entities, IMatchListener.TRUE_LISTENER);
  }

  /**
   * Generates the most effective matcher for given strings. Same as calling
   * <code>createSimpleMatcher(<i>entities</i>, <i>associatedObject</i>, IMatchListener.TRUE_LISTENER);</code>.
   * @param entities the strings to generate the matcher for
   * @param associatedObject the object to be associated with all strings in the <i>entities</i>
   * @return the optimal simple matcher
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(String[] entities, A associatedObject) {
    return createSimpleMatcher(entities, associatedObject, IMatchListener.TRUE_LISTENER);
  }

  /**
   * Generates the most effective matcher for given string. Same as calling
   * <code>createSimpleMatcher(entity, associatedObject, IMatchListener.TRUE_LISTENER);</code>.
   * @param entity the string to generate the matcher for
   * @param associatedObject the object to be associated with string <i>entity</i>
   * @return simple matcher for given string
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(String entity, A associatedObject) {
    return createSimpleMatcher(entity, associatedObject, IMatchListener.TRUE_LISTENER);
  }

  /**
   * Generates the most effective matcher for given string.<br>
   * Same as calling
   * <code>createSimpleMatcher(<i>entity</i>, IMatchListener.TRUE_LISTENER);</code>.
   * @param entity the string to generate the matcher for
   * @return simple matcher for given string
   */
  public static <A> AbstractSimpleMatcher<A> createSimpleMatcher(String entity) {
    return createSimpleMatcher(entity, IMatchListener.TRUE_LISTENER);
  }

  /**
   * Determines whether specified string may have special meaning in regular expression.
   * @param value string to be checked
   * @return <code>false</code> if string is plain text and <code>true</code> if string may be
   *         potentional regular expression
   */
  public static boolean containsRegExp(CharSequence value) {
    if (value == null) {
      return false;
    }

    // A backslash skips the character after it, so "\." counts as plain text. '(' , ')', '{' and
    // '}' are not treated as special here.
    for (int i = 0, l = value.length(); i < l; ++i) {
      final char c = value.charAt(i);
      switch (c) {
      case '.':
      case '+':
      case '[':
      case ']':
      case '^':
      case '$':
      case '*':
      case '?':
      case '|':
        return true;
      // Escapes the next character. When the backslash is last, the loop simply ends.
      case '\\':
        ++i;
        break;
      }
    }

    return false;
  }

  /**
   * @param value string to be checked
   * @return <code>true</code> if <code>value</code> may contain wildcard expression
   */
  public static boolean containsWildExp(CharSequence value) {
    if (value == null) {
      return false;
    }

    // Only an unescaped '*' counts as a wildcard. "\*" is skipped through the backslash handling.
    for (int i = 0, l = value.length(); i < l; ++i) {
      final char c = value.charAt(i);
      switch (c) {
      case '*':
        return true;
      case '\\':
        ++i;
        break;
      }
    }

    return false;
  }

  // PRIVATE INTERFACE
  //####################################################################

  private static final String _METHOD_NAME_WILDCARD = ".*"; //$NON-NLS-1$

  /**
   * Cached prefix lengths used for substring and loop offsets.
   */
  private static final int REGULAR_EXPRESSION_PREFIX_LENGTH = REGULAR_EXPRESSION_PREFIX.length();
  private static final int WILD_EXPRESSION_PREFIX_LENGTH = WILD_EXPRESSION_PREFIX.length();

  /**
   * Converts wildcard expression into regular expression.
   * @param sValue wildcard expression to be converted
   * @return converted regular expression
   */
  private static String transformWildIntoRegExp(String sValue) {
    // Converts a wild: expression into a regex: expression. The capacity is the body length plus
    // one for a dot added before each '*'. Example: "wild:a*.b" becomes "regex:a.*\.b".
    StringBuilder buffer = new StringBuilder(sValue.length() - WILD_EXPRESSION_PREFIX_LENGTH + 1);
    for (int i = WILD_EXPRESSION_PREFIX_LENGTH, len = sValue.length(); i < len; ++i) {
      final char ch = sValue.charAt(i);
      // A backslash escape is copied as is together with the character after it, so "\*" stays a
      // literal asterisk and is not widened to ".*". A trailing lone backslash is copied by
      // itself.
      if (ch == '\\') {
        buffer.append(ch);
        if (++i < len) {
          buffer.append(sValue.charAt(i));
        }
        continue;
      }
      // '*' gets a '.' before it so that it becomes the regex ".*", which matches any run of
      // characters.
      if (ch == '*') {
        buffer.append('.');
      }
      // '.' and '$' are literal in wildcard syntax, so they are escaped before being appended.
      // Other regex metacharacters such as '+' or '[' pass through unchanged.
      if ((ch == '.') || (ch == '$')) {
        buffer.append('\\');
      }
      buffer.append(ch);
    }
    return REGULAR_EXPRESSION_PREFIX + buffer.toString();
  }

  /**
   * Prefixes <code>'*'</code> with <code>'\'</code>.
   * @param value
   * @return <code>value</code> with all <code>'*'</code> characters prefixed with <code>'\'</code>
   */
  private static String escapeAsterisks(String value) {
    if (value == null) {
      return null;
    }
    final StringBuilder result = new StringBuilder(value.length());
    for (int i = 0, len = value.length(); i < len; ++i) {
      final char ch = value.charAt(i);
      if (ch == '*') {
        result.append('\\');
      }
      result.append(ch);
    }
    return result.toString();
  }

  /**
   * Prefixes <code>'.'</code> and <code>'$'</code> with <code>'\'</code>.
   * @param sValue
   * @return <code>value</code> with all <code>'.'</code> and <code>'$'</code> characters prefixed
   *         with <code>'\'</code>.
   */
  private static String escapeDotsAndDollars(String sValue) {
    if (sValue == null) {
      return null;
    }
    final int len = sValue.length();
    final StringBuilder result = new StringBuilder(len);
    for (int i = 0; i < len; ++i) {
      final char ch = sValue.charAt(i);
      if ((ch == '.') || (ch == '$')) {
        result.append('\\');
      }
      result.append(ch);
    }
    return result.toString();
  }

  /**
   * Removes '\' character from '\.' and '\$' sequences.
   * @param value
   * @return <code>value</code> with all <code>'\.'</code> and <code>'\$'</code> sequences replaced
   *         by <code>'.'</code> and <code>'$'</code> respectively
   */
  private static String unmaskString(String value) {
    StringBuilder result = new StringBuilder(value.length());
    // Drops the backslash only in "\." and "\$", which turns a prefix escaped by
    // escapeDotsAndDollars or transformWildIntoRegExp back into literal text. Example: "a\.b"
    // gives "a.b". Any other backslash and a trailing backslash are kept.
    for (int i = 0, len = value.length(); i < len; ++i) {
      char c = value.charAt(i);
      char next = (i + 1 < len) ? value.charAt(i + 1) : '\0';
      if ((c != '\\') || (i + 1 >= len) || ((next != '.') && (next != '$'))) {
        result.append(c);
      }
    }
    return result.toString();
  }

  /**
   * Interface defining the callback method used by the string combining method in order to solve
   * conflicts of two values associated with the same Java regular expression.
   */
  static public interface IRegexSplittingConflictsResolver
  {
    /**
     * Resolves the conflict of two values associated with the regular expression.
     * @param first first value associated with the regular expression
     * @param second second value associated with the regular expression
     * @return resolved value of that regular expression matcher
     */
    Object resolveConflict(Object first, Object second);
  }

  /**
   * Resolver used when an error should be created being generated in case of a conflict between the
   * values associated with the regular expressions.
   */
  static public final IRegexSplittingConflictsResolver ERROR_RESOLVER = new IRegexSplittingConflictsResolver() {
    @Override
    public Object resolveConflict(Object first, Object second) {
      StringBuilder result = new StringBuilder();
      result.append("There is a conflict between two associated objects, which are specified by regular expressions.\n"); //$NON-NLS-1$
      // A null value would throw NullPointerException here before the IllegalStateException is
      // reached.
      result.append(first.toString()).append("\n"); //$NON-NLS-1$ 
      result.append(second.toString()).append("\n"); //$NON-NLS-1$ 
      throw new IllegalStateException(result.toString());
    }
  };

  /**
   * This process is typically for sets whose elements were specified by regular expressions. No
   * regular operations are needed here, just simple duplicities removal.
   */
  static public final IRegexSplittingConflictsResolver EMPTY_RESOLVER = new IRegexSplittingConflictsResolver() {
    @Override
    public Object resolveConflict(Object first, Object second) {
      // Keeps the value that was registered first and ignores the later duplicate.
      return first;
    }
  };
}
