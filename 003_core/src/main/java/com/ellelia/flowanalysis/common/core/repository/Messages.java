/*
 * Holds localized message texts in public static String fields that have no initializers. The
 * static block passes the class to ExternalNLS.initExternalMessages before any field is read, and
 * the private constructor keeps the class a pure holder.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

final class Messages extends ExternalNLS {
  
  static {
    ExternalNLS.initExternalMessages(Messages.class);
  }
  
  private Messages() {
    // prevents construction
  }
  
  public static String FlowAnalysisTask_CreatingGraphs;
  public static String NOT_ENOUGH_MEMORY;
  public static String INCREMENTAL_PROBLEM;
  public static String UNEXPECTED_PROBLEM;
  public static String BuildingGraphs_LOW_MEMORY_TITLE;
  public static String BuildingGraphs_LOW_MEMORY_CAPTION;
  public static String STORAGE_ADDITIONAL_LOCATION_DOES_NOT_EXISTS;
  public static String STORAGE_EMPTY_REPOSITORY;
}
