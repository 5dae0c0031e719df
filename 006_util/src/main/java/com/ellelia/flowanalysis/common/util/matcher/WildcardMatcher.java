package com.ellelia.flowanalysis.common.util.matcher;

/**
 * Class provides Wildcard string matching by handling Wildcard expression
 * which can contain both ?-any char and *-any sequence of chars.
 * String may be compared to single pattern or array of patterns.
 *
 * To match resource path you need to use '\' char instead of wildcard.
 */

public class WildcardMatcher implements IMatcher<String> {
   private WildcardPattern[] _aPatterns = null;
   private boolean _bMatchAll = false;

   private static final String _MATCH_ALL_PATTERN = "*";

   /**
    * Creates instance of the matcher for the given pattern.
    * @param value_ pattern to be used
    */
   public WildcardMatcher(String value_) {
      this(new String[] {value_});
   }

   /**
    * Creates instance of the matcher for the given set of patterns.
    * @param asValues_ array of patterns to be used
    */
   public WildcardMatcher(String[] asValues_) {
      // Lists the patterns; it matches when any one of them matches.
      _aPatterns = new WildcardPattern[asValues_.length];
      for (int i = 0; i < asValues_.length; ++i) {
         // A bare "*" makes the matcher accept everything. The loop stops here, so later slots
         // stay null, but matches returns before it reads them.
         if (_MATCH_ALL_PATTERN.equals(asValues_[i])) {
            _bMatchAll = true;
            break;
         }
         // Patterns are normalized with the same hook that matches applies to values, so both
         // sides are compared in the same form.
         _aPatterns[i] = new WildcardPattern(normalizeString(asValues_[i]));
      }
   }

   /**
    * Converts string to the matching pattern. This implementation does nothing.
    * @param sValue_ string to be converted to the matching pattern
    * @return converted string
    */
   protected String normalizeString(String sValue_) {
      return sValue_;
   }

   /**
    * Checks whether given String matches any of patterns used by this object.
    */
   @Override
   public boolean matches(String sValue_) {
      // This short-circuit is also what keeps the loop below from reaching the null slots left
      // after a "*".
      if (_bMatchAll) {
         return true;
      }
      boolean bMatches = false;
      String sNormalizedValue = normalizeString(sValue_);
      // An empty pattern array never matches anything.
      for (int i = 0; i < _aPatterns.length; i++) {
         if (_aPatterns[i].match(sNormalizedValue)) {
            bMatches = true;
            break;
         }
      }
      return bMatches;
   }
}
