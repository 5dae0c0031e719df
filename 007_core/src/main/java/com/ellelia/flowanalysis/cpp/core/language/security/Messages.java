/*
 * Message strings for C++ tainted file and stream types, filled from external text when the class
 * initializes.
 */
package com.ellelia.flowanalysis.cpp.core.language.security;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

public final class Messages extends ExternalNLS {
   static {
      initExternalMessages(Messages.class);
   }
   private Messages() {
   }

   public static String TAINTED_FILE_MESSAGE;
   
   public static String TAINTED_STREAM_MESSAGE;
}
