package com.ellelia.flowanalysis.common.util.matcher;

import com.ellelia.flowanalysis.common.util.logger.Logger;

/**
 * The class allows matching text against a wildcard expression.
 * Expression may contain ? - any char and * - any sequence of chars.
 * Expression may contain escape character to allow ? and * as pattern characters
 * instead of wildcards.
 */
class WildcardPattern {

   private String _pattern = null;
   private int _patEnd = 0;
   private boolean _bEscapeCharEnabled = true;
   private static final char _ANY_CHAR = '?';
   private static final char _ANY_SEQUENCE = '*';
   private static final char _ESCAPE_CHAR = '\\';

   /**
    * Creates instance of the pattern matcher.
    * @param sPattern_ pattern to be used
    */
   WildcardPattern(String sPattern_) {
      this(sPattern_, true);
   }

   /**
    * Creates instance of the pattern matcher.
    * @param sPattern_ pattern to be used
    * @param bEscapeCharEnabled_ enables/disables escape character
    */
   private WildcardPattern(String sPattern_, boolean bEscapeCharEnabled_) {
      // A null pattern fails here with a NullPointerException.
      _pattern = sPattern_;
      _patEnd = _pattern.length();
      _bEscapeCharEnabled = bEscapeCharEnabled_;
   }

   /**
    * Checks whether given String matches pattern associated with matcher.
    */
   public boolean match(String sStr_) {
      // A null string throws. An empty string matches only a pattern made of '*' only, or an empty
      // pattern.
      return match(sStr_, 0, sStr_.length(), 0);
   }

   /**
    * Checks whether given String matches pattern associated with matcher.
    * Match attempt is performed starting from specified index in string and pattern.
    * The string matches only when there is no pattern characters left unmatched.
    * @param sStr_ string to be matched
    * @param strPos_ start position for match in str_
    * @param strEnd_ end position for match in str_
    * @param patPos_ start position for match in pattern
    * @return <i>true</i> if the string matches the pattern
    */
   private boolean match(String sStr_, int strPos_, int strEnd_, int patPos_) {
      // The loop checks one pattern element against one character of the string at a time. The
      // first '*' hands the rest of the work to matchAnySequence.
      while (strPos_ < strEnd_ && patPos_ < _patEnd) {
         if (_pattern.charAt(patPos_) == _ANY_CHAR) {
            ++strPos_;
            ++patPos_;
            continue;
         } else if (_pattern.charAt(patPos_) == _ANY_SEQUENCE) {
            return matchAnySequence(sStr_, strPos_, strEnd_, patPos_);
         } else if (_bEscapeCharEnabled && _pattern.charAt(patPos_) == _ESCAPE_CHAR) {
            // Predicate check on patPos_ is to verify if it's last character in pattern
            // If everything is right we are expecting at least one character after escape
            ++patPos_;
            // A trailing backslash is treated as an invalid pattern, so nothing matches it.
            if (patPos_ == _patEnd) {
               Logger.INSTANCE.warn("Invalid pattern, escape character at the end: " + _pattern);
               return false;
            }
         }
         // After an escape, patPos_ points at the escaped character, so it is compared literally,
         // even if it is '?' or '*'.
         if (sStr_.charAt(strPos_) != _pattern.charAt(patPos_)) {
            // Ok. Unmatched char.
            return false;
         } else {
            ++strPos_;
            ++patPos_;
         }
      }

      // We have not finished pattern yet
      // Skip all remaining '*'
      while (patPos_ < _patEnd && _pattern.charAt(patPos_) == _ANY_SEQUENCE) {
         ++patPos_;
      }
      // A match needs both the string and the pattern used up. For example, "a?" against "a" fails
      // because the '?' is still left.
      return (strPos_ == strEnd_) && (patPos_ == _patEnd);
   }

   /**
    * Checks whether given String matches pattern associated with matcher.
    * @param str_ string to be matched
    * @param strPos_ start position for match in str_
    * @param strEnd_ end position for match in str_
    * @param patPos_ start position for match in pattern
    * @return <i>true</i> if string matches the pattern
    */
   private boolean matchAnySequence(String str_, int strPos_, int strEnd_, int patPos_) {
      boolean result = false;

      // Any '?' right after the '*' consumes one character each, fixed before the search begins. A
      // '*' followed by "??" needs at least two characters.
      ++patPos_;
      while (patPos_ < _patEnd && strPos_ < strEnd_ && _pattern.charAt(patPos_) == _ANY_CHAR) {
         ++patPos_;
         ++strPos_;
      }
      // If the pattern ends with '*', any remainder of the string matches.
      if (patPos_ == _patEnd) {
         result = true;
      } else if (_pattern.charAt(patPos_) == _ANY_SEQUENCE) {
         // A further '*' starts the search again from the same string position.
         result = matchAnySequence(str_, strPos_, strEnd_, patPos_);
      } else {
         // Tries every position where the next literal pattern character occurs and recurses from
         // each one, backtracking on failure. An escaped character here is searched for as the
         // character it escapes.
         char next = _pattern.charAt(patPos_);
         if (_bEscapeCharEnabled && next == _ESCAPE_CHAR && patPos_ + 1 < _patEnd) {
            next = _pattern.charAt(patPos_ + 1);
         }
         while (!result && strPos_ > -1 && strPos_ < strEnd_) {
            strPos_ = str_.indexOf(next, strPos_);
            if (strPos_ > -1) {
               result = match(str_, strPos_, strEnd_, patPos_);
               if (!result) {
                  strPos_++;
               }
            }
         }
      }
      return result;
   }
}
