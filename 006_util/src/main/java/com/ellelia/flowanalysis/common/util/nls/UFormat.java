package com.ellelia.flowanalysis.common.util.nls;

import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.text.MessageFormat;

/**
 * Utilities class which provides safe formatter for messages.
 * <br>The only difference between this class and MessageFormat is that it never throws
 * any exceptions.<br>
 * If any exception has been thrown resulting string contains pattern which was used for formatting.<br>
 * If pattern is <i>null</i> resulting string is empty.
 *
 */
public class UFormat {

   /**
    * Composes message part, which forms part of error message pattern.
    * @param sPattern_ pattern for formatting string
    * @param aArgs_ array of arguments which should be inserted into pattern
    * @return inserted pattern with given arguments, or the original pattern if arguments
    * don't match pattern syntax
    */
   public static final String format(String sPattern_, Object... aArgs_) {
      // A null pattern gives an empty string, not an exception.
      if (sPattern_ == null) {
         Logger.INSTANCE.warn("Format pattern not provided."); //$NON-NLS-1$
         return ""; //$NON-NLS-1$
      }
      if (aArgs_ == null) {
         Logger.INSTANCE.warn("Format arguments not provided."); //$NON-NLS-1$
         // Null varargs means an explicit null array; the pattern is returned unformatted.
         return sPattern_;
      }
      try {
         return MessageFormat.format(sPattern_, aArgs_);
      } catch (IllegalArgumentException iae) {
         Logger.INSTANCE.warn(iae);
         return sPattern_;
      }
   }
}
