/*
 * Messages are held as public static String fields with no initializers, covering progress tasks,
 * cache compacting and incremental analysis problems; the static block passes this class to
 * initExternalMessages once, when the class is loaded.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.util.nls.ExternalNLS;

public final class Messages extends ExternalNLS {

  static {
    initExternalMessages(Messages.class);
  }

  /**
   * The private constructor stops instantiation, so the fields are only ever read statically.
   */
  private Messages() {}

  public static String ExceptionsFinder_TASK;

  public static String CachesCompactor_COMPACTING;

  public static String CachesCompactor_COMPACTING_INCREMENTAL_CACHES;

  public static String MethodCallsMap_MESSAGE_COLLECTING_PROGRESS;

  public static String GlobalsBuilder_TASK;

  public static String IncrementalAnalysisManager_INCREMENTAL_ANALYSIS_PROBLEM_TITLE;
  public static String IncrementalAnalysisManager_INCREMENTAL_ANALYSIS_PROBLEM_DESCRIPTION;
  public static String IncrementalAnalysisManager_INCREMENTAL_ANALYSIS_PROBLEM_DESCRIPTION2;
}
