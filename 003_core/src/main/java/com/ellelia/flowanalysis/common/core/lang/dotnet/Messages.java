/*
 * Holds the .NET rule messages as public static fields that initExternalMessages fills when the
 * class loads. The two path names label the registration and main paths of a thread-start
 * violation, and NullReference_DEFAULT_INIT_MESSAGE is one more message.
 */
package com.ellelia.flowanalysis.common.core.lang.dotnet;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

/**
 * Provides UI messages.
 */
@SuppressWarnings({"PMD.ProhibitPublicStaticMethods", "PMD.AvoidPublicFields"})
public final class Messages extends ExternalNLS {

  private Messages() {
   // Prevent instantiation.
  }

  static {
    initExternalMessages(Messages.class);
  }
  
  public static String NullReference_DEFAULT_INIT_MESSAGE;
  
  public static String THREAD_START_MESSAGE;
  
  public static String THREAD_START_POINT;
  
  public static String THREAD_START_CAUSE;
  
  public static String THREAD_START_REGISTRATION_PATH;
  
  public static String THREAD_START_MAIN_PATH;

}
