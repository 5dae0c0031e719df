/*
 * Holds localized message texts as public static String fields. The static initializer fills them
 * by passing this class to ExternalNLS.initExternalMessages, and callers then read the fields
 * directly, as in Messages.TAINTED_DATA_TRACKING.
 */
package com.ellelia.flowanalysis.common.language.models.security;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

public final class Messages extends ExternalNLS {
  /**
   * Private, so the class is never instantiated and serves only as a holder of static fields.
   */
  private Messages() {}

  /**
   * The fields are non-final so they can be assigned during class initialization rather than at
   * declaration.
   */
  public static String CPP_TAINTED_ENTRY_POINT_MESSAGE;
  public static String JAVANET_TAINTED_ENTRY_POINT_MESSAGE;
  public static String TaintedDataCategory_TAINTED_DATA_SOURCE_ENTRY_POINT;
  public static String JavaTaintedDataRule_DATA_REMOTE_METHODS_PARAMETER;
  public static String JavaTaintedDataRule_INJECTION_OF_TO;
  public static String TaintedDataRule_MessagePattern;
  public static String TaintedDataAllocRule_MessagePattern;
  public static String TaintedDataLoopRule_MessagePattern;
  public static String TaintedDataArrayRule_MessagePattern;
  public static String TaintedDataArrayRule_MessagePattern_1;
  public static String TaintedDataArrayRule_MessagePattern_2;
  public static String TaintedDataArrayRule_MessagePattern_3;
  public static String TaintedDataConsoleRule_MessagePattern;
  public static String SensitiveDataRule_MessagePattern;
  public static String TaintedDataCategory_TAINTED_DATA_SOURCE_SPRING_HTTP_REQUEST;
  public static String JavaTaintedDataRule_HTTP_RESPONSE_METHOD;
  public static String TaintedDataCategory_TAINTED_DATA_SOURCE_FILES;
  public static String TaintedDataCategory_TAINTED_DATA_SOURCE_PIPES;
  public static String TaintedDataCategory_TAINTED_DATA_SOURCE_STREAMS;
  public static String TaintedDataCategory_TAINTED_DATA_SOURCE_CONSOLE;
  public static String TaintedDataCategory_TAINTED_DATA_SOURCE_REGISTRY;
  public static String TaintedDataCategory_TAINTED_DATA_SOURCE_USER_DEFINED;
  public static String TaintedDataCategory_DANGEROUS_API_USER_DEFINED;
  public static String JavaTaintedDataRule_USER_DEFINED_TAINTED_TYPE;
  public static String TaintedDataCategory_VALIDATED_DATA_USER_DEFINED;
  public static String TaintedDataCategory_CANONICALIZE_DATA_USER_DEFINED;
  public static String TAINTED_DATA_RULE_SHOW_CAUSED_STATE_CHANGE_MESSAGE;
  public static String TAINTED_DATA_RULE_SHOW_ASSERTION_FAILS_MESSAGE;
  public static String TAINTED_DATA_RETURN_STATEMENT_CAUSE_POINT;
  public static String TAINTED_DATA_RULE_VALUE;
  public static String TAINTED_DATA_TRACKING;
  public static String SensitiveData_DATA_RECVD_FROM_TOSTRING;
  public static String SensitiveData_DATA_RECVD_FROM_THROWABLE;
  public static String SensitiveData_SOURCE;
  public static String SensitiveData_USAGE;
  public static String SensitiveData_VALUE;
  public static String SensitiveData_LEAKAGE_OF_VIA;
  public static String INTEGER_OVERFLOW_POSSIBLE_POINT;

  static {
    // Runs when the class is initialized, which the JVM does before any outside read of these
    // static fields, so no reader sees a field before this call has run.
    ExternalNLS.initExternalMessages( Messages.class );
  }
}
