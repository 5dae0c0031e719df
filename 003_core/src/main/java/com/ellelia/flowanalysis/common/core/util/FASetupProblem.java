/*
 * Builds setup problems that report analysis failures: graphs that could not be built, files that
 * could not be parsed, and report storage errors. The failed-graph and failed-file factories join
 * at most ten names with ", ". A shared helper then chooses a message pattern by the total count.
 * Graph and file failures both come out as GRAPH_FAIL problems with severity 1. Storage failures
 * come out as STORE_DATA_PROBLEM with severity 2.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.problems.AbstractSetupProblem;

import java.util.ArrayList;
import java.util.List;

public class FASetupProblem
  extends AbstractSetupProblem
{

  /**
   * Problem type identifiers passed to AbstractSetupProblem; the factories here use only
   * GRAPH_FAIL and STORE_DATA_PROBLEM.
   */
  public final static String TIMEOUT                  = "TimeoutSetupProblem";          //$NON-NLS-1$
  public final static String BAD_PROPERTY             = "BadPropertiesSetupProblem";    //$NON-NLS-1$
  public final static String NO_LICENSE               = "NoLicenseSetupProblem";        //$NON-NLS-1$

  public final static String NOT_ANALYZED_PROJECTS    = "NotAnalyzedProjects";          //$NON-NLS-1$

  public final static String PREANALYSIS              = "PreAnalysisProblem";           //$NON-NLS-1$

  // execution problems
  public final static String GRAPH_FAIL               = "GraphFail";                    //$NON-NLS-1$
  public final static String STORE_DATA_PROBLEM       = "StoreDataProblem";             //$NON-NLS-1$
  public final static String POST_PROCESS_PROBLEM     = "PostProcessProblem";           //$NON-NLS-1$

  /**
   * Caps on how many names are listed in a message; any beyond the cap are only counted.
   */
  private final static int   MAX_FILE_FAILS           = 10;
  private final static int   MAX_GRAPH_FAILS          = 10;

  /**
   * Message lines for the problem, stored as given without copying; every factory here passes
   * exactly one.
   */
  private String[]           errors;

  public FASetupProblem (String sType, String sMessage, String[] errors, int severity) {
    super( sType, sMessage, severity );
    this.errors = errors;
  }

  public String[] getErrors () {
    return errors;
  }

  /**
   * Builds instance of FASetupProblem for list of not build graphs.
   * 
   * @param failedMethods List of String names.
   */
  public static FASetupProblem buildSetupProblemForStringFailedGraphs (List<String> failedMethods) {
    // An empty list yields null rather than a problem, so callers must check for null.
    if (failedMethods.size() == 0) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    int counter = 0;
    for (String sMethod : failedMethods) {
      if (sb.length() > 0) {
        sb.append( "," ).append( " " );
      }
      sb.append(sMethod);
      counter++;
      // The cap ends the loop, but the full list size is still passed on. With 13 names, sText
      // holds the first 10 and the count passed is 13.
      if (counter >= MAX_GRAPH_FAILS) {
        break;
      }
    }

    return buildSetupProblemForFailedGraphsOrFiles( sb.toString(), Messages.FaNotBuildGraph_MESSAGE0, Messages.FaNotBuildGraph_MESSAGE1,
        Messages.FaNotBuildGraph_MESSAGE2, 
        failedMethods.size(), MAX_GRAPH_FAILS );
  }

  /**
   * Builds instance of FASetupProblem for list of not build graphs.
   * 
   * @param failedMethods List of methods whose graphs failed to build.
   */
  public static FASetupProblem buildSetupProblemForFailedGraphs (List<IModelMethod> failedMethods) {
    List<String> asFailedMethods = new ArrayList<>();

    for (IModelMethod method : failedMethods) {
      // Null methods are logged and skipped, so they count toward neither the names nor the total;
      // a list of only nulls gives null.
      if (method == null) {
        Logger.INSTANCE.warn("Graph building failed because method is null");
        continue;
      }
      asFailedMethods.add(method.toString());
    }
    return buildSetupProblemForStringFailedGraphs(asFailedMethods);
  }

  /**
   * Builds instance of FASetupProblem for list of not parsed files.
   * 
   * @param failedFiles List of file names.
   */
  public static FASetupProblem buildSetupProblemForFailedFiles (List<String> failedFiles) {
    if (failedFiles.size() == 0) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    int counter = 0;
    for (String sFile : failedFiles) {
      if (sb.length() > 0) {
        sb.append( "," ).append( " " );
      }
      sb.append(sFile);
      counter++;
      if (counter >= MAX_FILE_FAILS) {
        break;
      }
    }

    return buildSetupProblemForFailedGraphsOrFiles( sb.toString(), Messages.FaNotBuildFile_MESSAGE0, Messages.FaNotBuildFile_MESSAGE1,
        Messages.FaNotBuildFile_MESSAGE2, 
        failedFiles.size(), MAX_FILE_FAILS );
  }

  /**
   * @param sText Text for message formatter
   * @param sMessagePattern0
   * @param sMessagePattern1
   * @param sMessagePattern2
   * @param failedSize
   * @param maxSize
   */
  private static FASetupProblem buildSetupProblemForFailedGraphsOrFiles (String sText, 
      String sMessagePattern0, 
      String sMessagePattern1, 
      String sMessagePattern2, 
      int failedSize, 
      int maxSize) 
  {
    String sMessage;
    // Pattern 2 takes the total, the names and the overflow, e.g. 13, text, 3; pattern 1 covers 2
    // to 10 failures; pattern 0 covers a single one.
    if (failedSize > maxSize) {
      sMessage = UFormat.format( sMessagePattern2, new Object[] { failedSize, sText, failedSize-maxSize } );
    } else if (failedSize > 1) {
      sMessage = UFormat.format( sMessagePattern1, new Object[] { failedSize, sText } );
    } else {
      sMessage = UFormat.format( sMessagePattern0, new Object[] { sText } );
    }
    // File failures also use GRAPH_FAIL and the graph header; only the message patterns differ.
    return new FASetupProblem( GRAPH_FAIL, Messages.FaNotBuildGraph_HEADER, 
        new String[] {sMessage} , 1 );
  }

  /**
   * Builds instance of FASetupProblem for report storage problems.
   * 
   * @param isIncremental boolean value set to true, if problem is incremental.
   */
  public static FASetupProblem buildSetupProblemForStoreData (boolean isIncremental) {
    // The incremental flag chooses only the message text; type, header and severity stay the same.
    if (isIncremental) {
      return new FASetupProblem( STORE_DATA_PROBLEM, Messages.FaNotBuildGraph_HEADER, 
          new String[] {Messages.FaStoreGraphProblemIncremental}, 2 );
    }
    return new FASetupProblem( STORE_DATA_PROBLEM, Messages.FaNotBuildGraph_HEADER, 
        new String[] {Messages.FaStoreGraphProblem}, 2 );
  }

}
