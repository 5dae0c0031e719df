package com.ellelia.flowanalysis.common.util.text;

import com.ellelia.flowanalysis.common.util.cache.WeakPool;
import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.text.CharUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UString {

   /**
    * Backs weakIntern, which returns shared instances without keeping them alive.
    */
   private static final WeakPool<String> STRING_WEAK_POOL = new WeakPool<>();

   /** Empty string array. */
   public static final String[] NO_LINES = new String[] {};

   /** Empty string array. */
   public static final String[] EMPTY = NO_LINES;

   /**
    * Resize and return the array of strings, discarding the values lying outside the new size, or and
    * filling with <i>null</i> values for extended area.<br>
    * If the original array size is the same as the requested size nothing happens, and the original
    * array is returned.
    * @param array_ the original array
    * @param newSize_ the size to which the array should be changed
    * @return the original array if the original size was the same as new size or a new array with
    * the requested size
    */
   public static String[] resize(String[] array_, int newSize_) {
      // The same array is returned, not a copy, so the caller may share it.
      if (array_.length == newSize_) {
         return array_;
      }

      if (newSize_ == 0) {
         // Shared empty array, so callers must not rely on getting a fresh instance.
         return NO_LINES;
      }

      String[] result = new String[newSize_];

      // Copies min(old, new) elements; any extra slots stay null. For example, resizing from 3 to
      // 5 copies 3 and leaves 2 nulls.
      int elem2Cpy = array_.length;
      if (elem2Cpy > newSize_) {
         elem2Cpy = newSize_;
      }

      System.arraycopy(array_, 0, result, 0, elem2Cpy);

      return result;
   }

   /**
    * @param s_ the string to be checked
    * @param offset_ the offset to the character to be checked as escaped in the string
    * @return true is the character is escaped, i.e. it is preceded with an odd number of
    * non-escaped backslashes
    */
   public static boolean escaped(String s_, int offset_) {
      boolean is = false;
      // Counts the run of backslashes before the offset. An odd count means escaped: "\\x" with
      // the x at offset 2 is not escaped, "\x" at offset 1 is.
      for (int i = offset_ - 1; i >= 0 && s_.charAt(i) == '\\'; i--) {
         is = !is;
      }
      return is;
   }

   /**
    * <i>QUOTED</i> means there is a right quote (single or double) {@code '} {@code "}) before
    * there is a left quote (single or double) {@code '} {@code "}) in the source file
    *
    * @param s_ the string to check
    * @param offset_ the offset to the character to check if it is quoted
    * @return true if the character is in a quoted expression
    */
   public static boolean quoted(String s_, int offset_) {
      boolean in_single = false;
      boolean in_double = false;
      // Only the current line is scanned, so quotes never carry over a line break. The search
      // starts at offset_ itself, so offset_ must be a valid index.
      int line_start = lastIndexOf(s_, '\n', '\r', offset_);
      if (line_start < 0) {
         line_start = 0;
      }
      for (int i = line_start; i < offset_; i++) {
         // Inside double quotes a single quote does not toggle, and the reverse also holds.
         // Escaped quotes are ignored.
         if (!in_double && s_.charAt(i) == '\'' && !escaped(s_, i)) {
            in_single = !in_single;
         } else if (!in_single && s_.charAt(i) == '"' && !escaped(s_, i)) {
            in_double = !in_double;
         }
      }
      return in_single || in_double;
   }

   /**
    * @return the position where the (possible) comment ends
    */
   public static int skipComments(String s_, int offset_) {
      int i = offset_;
      int length = s_.length();
      // Handle comments and escaped characters
      if (i < length) {
         // A slash counts as a comment start only when it is neither escaped nor quoted.
         if (s_.charAt(i) == '/' && !escaped(s_, i) && !quoted(s_, i)) {
            if (i < length - 1) {
               if (s_.charAt(i + 1) == '/') {
                  // Handle single line comments
                  i = indexOf(s_, '\n', '\r', i + 1);
                  if (i < 0) {
                     i = length;
                  }
               } else if (s_.charAt(i + 1) == '*') {
                  // Handle multi-line comments
                  i++;
                  while (i < length && (s_.charAt(i) != '/' || (i > 0 && s_.charAt(i - 1) != '*'))) {
                     i++;
                  }
                  // Steps past the closing '/'. An unclosed comment gives length + 1, which still
                  // ends the caller's loop.
                  i++;
               }
            }
         }
      }
      return i;
   }

   /**
    * @return the result of stripping java comments
    */
   public static String stripComments(String s_) {
      int length = s_.length();
      // The output can never be longer than the input, so one buffer of the input's length is
      // enough.
      char[] sc = new char[length];
      int sci = 0;
      // Handle comments and escaped characters
      int i = skipComments(s_, 0);
      while (i < length) {
         int next = skipComments(s_, i);
         if (next != i) {
            i = next;
            continue;
         }
         sc[sci++] = s_.charAt(i);
         // Comments are checked again after every kept character, so a comment can start anywhere.
         i = skipComments(s_, i + 1);
      }
      return new String(sc, 0, sci);
   }

   /**
    * The String.indexOf method does not match any of the suggested characters
    *
    * @param s_ the string to check
    * @param m1_ the first character to match
    * @param m2_ the second character to match
    * @param from_ where the search starts
    * @return the index to the first match found or -1 if no match or the start position is invalid
    */
   public static int indexOf(String s_, char m1_, char m2_, int from_) {
      // A negative from_ throws from charAt, unlike String.indexOf.
      int length = s_.length();
      for (int i = from_; i < length; i++) {
         char c = s_.charAt(i);
         if (c == m1_ || c == m2_) {
            return i;
         }
      }
      return -1;
   }

   /**
    * The String.lastIndexOf method stops any of the suggested characters
    *
    * @param s_ the string to check
    * @param m1_ the first character to match
    * @param m2_ the second character to match
    * @param from_ where the search starts
    * @return the index to the first match found or -1 if no match or the start position is invalid
    */
   public static int lastIndexOf(String s_, char m1_, char m2_, int from_) {
      // from_ must be below the string length or charAt throws. It scans down to index 0.
      for (int i = from_; i >= 0; i--) {
         char c = s_.charAt(i);
         if (c == m1_ || c == m2_) {
            return i;
         }
      }
      return -1;
   }

   /**
    * @param collection_ collection that contain String values
    * @return Array of String values or null if this collection is null
    */
   public static String[] toStringArray(Collection<String> collection_) {
      if (collection_ == null) {
         return null;
      } else if (collection_.isEmpty()) {
         return NO_LINES;
      }
      // Null input gives null, and empty input gives the shared NO_LINES.
      return collection_.toArray(new String[collection_.size()]);
   }

   /**
    * Returns non-null string which contains the concatenation of Strings in <i>asEntries_</i>
    * from index 0 separated by <i>sSeparator_</i>
    *
    * @param asEntries_ array of entries which should be concatenated
    * @param sSeparator_ separator used between concatenated strings
    * @return non-null string which contains the result; an empty string if nothing was concatenated
    */
   public static String concatenate(String[] asEntries_, String sSeparator_) {
      return concatenate(asEntries_, 0, sSeparator_);
   }

   /**
    * Returns non-null string that contains the concatenation of Strings in
    * <i>asEntries_</i> between [fromIndex_, size) separated by <i>sSeparator_</i>
    *
    * @param asEntries_ array of entries which should be concatenated
    * @param fromIndex_ index of entry in array which should be the first entry from given array
    * @param sSeparator_ separator used between concatenated strings
    * @return non-null string which contains the result; an empty string if nothing was concatenated
    */
   public static String concatenate(String[] asEntries_, int fromIndex_, String sSeparator_) {
      // A negative fromIndex_ passes this check and then fails at index access.
      if ((asEntries_ == null) || (asEntries_.length <= fromIndex_)) {
         return ""; //$NON-NLS-1$
      }
      StringBuilder sb = new StringBuilder();
      for (int i = fromIndex_; i < asEntries_.length; ++i) {
         // The separator goes in only once something is written, so leading empty entries get no
         // separator. For example, {"", "a"} with "," gives "a".
         if (sb.length() > 0) {
            sb.append(sSeparator_);
         }
         sb.append(asEntries_[i]);
      }
      return sb.toString();
   }

   /**
    * This method is used to change all special characters, such as \r,\n, tab to a space character.
    * This method is useful in cases where a line of code has multiple lines due to line wrapping.
    *
    * @param sInputString_ string that contain any non-printable characters (e.g. return chars)
    * @param bKeepQuoted_ true if whitespace surrounded by quotes should not be replaced
    * @return sInputString_ has non-printable chars replace with space character
    */

   public static String replaceWhitespacesBySpace(String sInputString_, boolean bKeepQuoted_) {
      // remove leading and trailing whitespace
      sInputString_ = sInputString_.trim();

      // convert default string to character array
      char[] aCharacters = sInputString_.toCharArray();

      // initialize data structures to do replacement
      boolean bIsPreviousWhitespace = false;
      int length = aCharacters.length;
      StringBuilder sbResult = new StringBuilder(length);

      // scan through the default string looking for non-printable characters
      for (int index = 0; index < length; index++) {
         char character = aCharacters[index];
         // evaluate whether the character should be considered a whitespace
         boolean bIsWhitespace = Character.isWhitespace(character) && (!bKeepQuoted_ || !quoted(sInputString_, index));

         // A run of whitespace collapses to one space, added only before the next non-whitespace
         // character; trim means there are no runs at the ends.
         if (!bIsWhitespace) {
            // if the previous character was a whitespace, append a space to the result
            if (bIsPreviousWhitespace) {
               sbResult.append(' ');
            }
            // append the current character to the result
            sbResult.append(character);
         }
         bIsPreviousWhitespace = bIsWhitespace;
      }
      return sbResult.toString();
   }

   /**
    * @return the index to the first non-whitespace character after the specified position or -1 if
    * there is not such character or the start position is invalid
    */
   public static int indexOfFirstNonWhite(String string_, int from_) {
      int length = string_.length();
      for (int i = from_; i < length; ++i) {
         if (!Character.isWhitespace(string_.charAt(i))) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Maps control characters to the letters used after a backslash. Its keys are a subset of the
    * characters escaped below.
    */
   private static Map<Character, Character> escapeMap = new HashMap<Character, Character>() {
      private static final long serialVersionUID = -1438907021921868702L;
   {
      put('\n', 'n');
      put('\r', 'r');
      put('\t', 't');
      put('\b', 'b');
      put('\f', 'f');
   }
   };

   /**
    * Escapes those characters, which can be read incorrectly. Control characters are replaced
    * with their octal code, other non-ASCII characters (unless in Japanese locale) with
    * <code>\\u</code> and their hex code.
    *
    * @param str_ string to check chars in
    * @param add_quotes_ true to add quotes at the beginning and at the end of the string
    * @return String with special escaped characters, optionally surrounded with quotation marks
    */
   public static String toSourceCodeString(String str_, boolean add_quotes_) {
      StringBuilder sb=new StringBuilder(str_);
      int str_length=sb.length();
      for(int index=0;index<str_length;index++) {
         char next_char=sb.charAt(index);
         // Backslash and double quote have no map entry, so they keep their own character after
         // the inserted backslash.
         if("\\\"\n\r\t\b\f".indexOf(next_char)>=0) {
            sb=sb.insert(index,'\\');
            // index and str_length are moved past the inserted characters so the loop does not
            // process them again.
            index++;
            if(escapeMap.containsKey(next_char)) {
               sb.setCharAt(index,escapeMap.get(next_char).charValue());
            }
            str_length++;
         } else if(Character.isISOControl(next_char) || next_char=='\u00a5') {
            sb=sb.insert(index,'\\');
            index++;
            sb.replace(index,index+1,CharUtil.charToThreeDigitOctal(next_char));
            str_length+=3;
         } else if(next_char>=128 && !ULocale.isJapanese()) {
            sb.insert(index,'\\');
            index++;
            sb.insert(index,'u');
            index++;
            sb.replace(index,index+1,CharUtil.charToFourDigitHex(next_char));
            str_length+=5;
         }
      }
      if(add_quotes_) {
         return addQuotes(sb.toString());
      }
      return sb.toString();
   }

   /**
    * Escapes newline characters, carriage return characters, tabs, backspace and form feed.
    *
    * @param str_ string to check chars in
    * @return String with special escaped characters
    */
   public static String escapeSpecialCharacters(String str_) {
      StringBuilder sb=new StringBuilder(str_);
      int str_length=sb.length();
      for(int index=0;index<str_length;index++) {
         char next_char=sb.charAt(index);
         // Only characters that have escapeMap entries reach this branch, so the get below is
         // never null.
         if("\n\r\t\b\f".indexOf(next_char)>=0) {
            sb=sb.insert(index,'\\');
            index++;
            sb.setCharAt(index,escapeMap.get(next_char).charValue());
            str_length++;
         }
      }
      return sb.toString();
   }

   /**
    * Adds double quotes at the beginning and at the end of str_
    *
    * @param str_ string to add quotes
    * @return String with quotes
    */
   public static String addQuotes(String str_) {
      return addQuotes(str_,'"');
   }

   /**
    * Adds the given quote char at the beginning and at the end of str_.
    *
    * @param str_ string to add quotes
    * @param quote quote character
    * @return String with quotes
    */
   public static String addQuotes(String str_,char quote) {
      return quote+str_+quote;
   }

   /**
    * Pools a copy, not the caller's instance, so the pooled string does not keep the caller's
    * object alive. Synchronized because the pool is shared.
    */
   public static synchronized String weakIntern(String sOriginal) {
      if (sOriginal == null) {
         return null;
      }
      
      // pool a copy of the string rather than the original instance
      String sTrimmed = new String(sOriginal);

      return STRING_WEAK_POOL.add(sTrimmed);
   }

   public static synchronized String[] weakIntern(String[] strings) {
      if (strings == null) {
         return null;
      }
      if (strings.length == 0) {
         return UString.NO_LINES;
      }

      List<String> listToReturn = new ArrayList<String>();

      // Null elements are kept in place, so the output lines up index by index with the input.
      Arrays.asList(strings).forEach(original -> {
         if (original != null) {
            listToReturn.add(STRING_WEAK_POOL.add(new String(original)));
         } else {
            listToReturn.add(null);
         }
      });

      String[] arrayToReturn = new String[listToReturn.size()];
      return listToReturn.toArray(arrayToReturn);
   }

   /**
    * @return the system line separator <i>line.separator</i> or <i>\n</i> if property value was null
    */
   public static String getLineSeparator() {
      String default_nl = System.getProperty("line.separator"); //$NON-NLS-1$
      if (default_nl == null) {
         default_nl = "\n";
      }
      return default_nl;
   }

   /**
    * @param strings_ : strings to check
    * @return true if at least one string is null or has length()==0 after being trimmed
    */
   public static boolean isAnyEmptyTrimmed(String... strings_) {
      for (String string_ : strings_) {
         // An empty varargs call returns false. A null array throws.
         if (string_ == null || string_.trim().length() == 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * @param string_ : string to check
    * @return true if string is null or has length()==0
    */
   public static boolean isEmpty(String string_) {
      return string_ == null || string_.length() == 0;
   }

   /**
    * @param string_ : string to check
    * @return true if string is null or has length()==0 after being trimmed
    */
   public static boolean isEmptyTrimmed(String string_) {
      return isAnyEmptyTrimmed(string_);
   }

   /**
    * @param string_ : string to check
    * @return true if the string is not null and has non-zero length.
    */
   public static boolean isNonEmpty(String string_) {
      return string_ != null && string_.length() > 0;
   }

   /**
    * @param string_ : string to check
    * @return true if the string is not null and has non-zero length after being trimmed
    */
   public static boolean isNonEmptyTrimmed(String string_) {
      return string_ != null && string_.trim().length() > 0;
   }

   /**
    * @param string_: string to check
    * @return true if the string consists only of digits. Returns false if the string is null or contains non-digits
    */
   public static boolean isNumber(String string_) {
      // The empty string counts as a number, because allMatch is true on an empty stream.
      return string_ != null && string_.chars().allMatch(Character::isDigit);
   }

   /**
    * A null safe version of String.equals()
    *
    * @return true if the strings are identical.
    */
   public static boolean equals(String sText1_, String sText2_) {
      if (sText1_ == sText2_) {
         return true;
      }
      return sText1_ != null && sText1_.equals(sText2_);
   }

   /**
    * Joins an array of strings using a separator string, and return the resulting string. If the
    * array is null or length==0, return empty string.
    */
   public static String join(String separator_, String[] pieces_) {
      if (pieces_ == null || pieces_.length == 0)
         return "";

      if (separator_ == null)
         separator_ = "";

      // A null first piece gives the text "null", since StringBuilder(String) throws on null.
      // Later null pieces are appended as "null".
      StringBuilder b = new StringBuilder(pieces_[0]);
      for (int i = 1; i < pieces_.length; ++i) {
         b.append(separator_);
         b.append(pieces_[i]);
      }
      return b.toString();
   }

   /**
    * Joins a collection of strings using a separator string, and return the resulting string. If the
    * collection is empty, return empty string.
    */
   public static String join(String separator_, Collection<String> pieces_) {
      // A null collection throws.
      return join(separator_, pieces_.toArray(new String[pieces_.size()]));
   }

   /**
    * Replaces the first occurrence of a substring, taken literally (not as a regular expression).
    *
    * @param s_ the string to change
    * @param sOld_ the substring to look for
    * @param sNew_ the replacement; <i>null</i> removes the found substring
    * @return the changed string, or the given string when the substring does not occur
    */
   public static String replaceOne(String s_, String sOld_, String sNew_) {
      int index = s_.indexOf(sOld_);
      if (index < 0) {
         return s_;
      }
      return s_.substring(0, index) + (sNew_ == null ? "" : sNew_) + s_.substring(index + sOld_.length());
   }

   /**
    * Removes from a string all characters that are forbidden to appear in names of files to be
    * created, including operating system-specific ones (: \ / * ? < > | "). The removed character is
    * replaced with "_"
    *
    * @param s_ : the string where the characters will be removed
    * @return the given string after all removals are done
    */
   public static String removeFileForbiddenCharacters(String s_) {
      // Each of \ / : * ? " < > | becomes one underscore, so the length is unchanged.
      return s_.replaceAll("[\\\\/:*?\"<>|]", "_");
   }
}
