/*
 * Holds the licensing messages as public static fields that initExternalMessages fills when the
 * class loads; UFALicense formats them with an analyzer name or a list of rule ids.
 */
package com.ellelia.flowanalysis.common.core.license;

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
  
  public static String FA_RULES_NOT_LICENSED;
  
  public static String FA_DATA_NOT_LICENSED;
  
  public static String FA_NOT_LICENSED_SETUP_PROBLEM;

}
