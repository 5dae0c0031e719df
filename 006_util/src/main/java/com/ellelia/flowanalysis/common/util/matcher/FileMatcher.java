/*
 * Wildcard matching for file paths, where patterns and tested values go through the same
 * normalization.
 */
package com.ellelia.flowanalysis.common.util.matcher;

import com.ellelia.xtest.common.USystem;

public class FileMatcher extends WildcardMatcher {

   public FileMatcher(String[] asValues) {
      super(asValues);
   }

   @Override
   protected String normalizeString(String sValue) {
      String sResult = sValue;
      if (USystem.isWindowsOS()) {
         sResult = sResult.toLowerCase();
      }
      // Turning backslashes into slashes lets Windows paths match "/" patterns, and it means a
      // file pattern never keeps an escape character.
      sResult = sResult.replace('\\', '/');
      return sResult;
   }
}
