/*
 * Collects option templates and marker strings used to build command lines and settings for the
 * C/C++ flow analysis tools. Each CppOption pairs a dash-prefixed argument form with a dotted key
 * form, and both use {0} (plus {1} for the extra-info option) as value placeholders. The interface
 * holds only constants, and the last three are plain strings rather than templates.
 */
package com.ellelia.flowanalysis.cpp.core;

import com.ellelia.xtest.cpp.util.options.CppOption;

public interface IFlowAnalyzerConsts {

  /**
   * The dotted forms are prefixed with cpptestcc, flowanalysis, edg, edgtk or ipro.
   */
  public static final CppOption OPT_COMPILER_CFG_FILE =
      new CppOption("-compiler-cfg-file {0}", "cpptestcc.compilerCfgFile {0}");

  public static final CppOption OPT_FA_IL_DATA_OUTPUT_FILE =
      new CppOption("--cfg-output-file={0}", "flowanalysis.cfgOutputFile {0}");
  public static final CppOption OPT_FA_IGNORE_IL_DATA_FROM_FILE =
      new CppOption("--ignore-il-data-from-file={0}", "flowanalysis.ignoreILDataFromFile {0}");

  /**
   * Takes two values: {0} is the type, and {1} is the value, which is quoted in both forms.
   */
  public static final CppOption OPT_FA_IL_DATA_EXTRA_INFO =
      new CppOption("--il-data-extra-info=type={0} value=\"{1}\"", "flowanalysis.ilDataExtraInfo type={0} value=\"{1}\"");
  public static final CppOption OPT_FA_GENERATE_THIRD_PARTY_IL_DATA =
      new CppOption("--generate-third-party-cfg-code={0}", "flowanalysis.generateThirdPartyCfgCode {0}");
  public static final CppOption OPT_FA_GENERATE_FULL_SCOPE_IL_DATA =
      new CppOption("--generate-full-scope={0}", "flowanalysis.generateFullScope {0}");
  public static final CppOption OPT_FA_THIRD_PARTY_TO_ANALYZE =
      new CppOption("--third-party-to-analyse={0}", "flowanalysis.thirdPartyToAnalyse {0}");
  public static final CppOption OPT_FA_THIRD_PARTY_TO_INCLUDE =
      new CppOption("--third-party-to-include={0}", "flowanalysis.thirdPartyToInclude {0}");
  public static final CppOption OPT_IGNORE_EDG_ERRORS =
      new CppOption("--pIgnoreErrors={0}", "edg.p_ignore_errors {0}"); //$NON-NLS-N$
  public static final CppOption OPT_REMOVE_TEMPORARY_PREPROCESSED_FILE = //
      new CppOption("--removeTemporaryPreprocessedFile={0}", "edgtk.removeTemporaryPreprocessedFile {0}");
  public static final CppOption OPT_REMOVE_TEMP_RESULTS_DIR = //
      new CppOption("-remove-temp-results-dir=={0}", "cpptestcc.removeTempResultsDir {0}");

  /**
   * The argument forms of these options, like OPT_REMOVE_TEMP_RESULTS_DIR, separate name and value
   * with "==" rather than "=".
   */
  public static final CppOption OPT_RUN_IPRO = new CppOption("-run-ipro=={0}", "cpptestcc.runIpro {0}");
  public static final CppOption OPT_IPRO_OUTPUT_FILE = new CppOption("--output-file=={0}", "ipro.outputFile {0}");
  public static final CppOption OPT_RUN_CWC = new CppOption("-run-cwc=={0}", "cpptestcc.runCwc {0}");

  public static final CppOption OPT_RUN_ORIGINAL_COMMAND =
      new CppOption("-run-original-command {0}", "cpptestcc.runOriginalCommand {0}");

  public static final CppOption OPT_RUN_ANALYSIS =
      new CppOption("-run-analysis {0}", "cpptestcc.runAnalysis {0}");

  /**
   * A plain string constant with no placeholder, used as a marker rather than a template.
   */
  public static final String OPT_PPRO_PLACEHOLDER = "<ppro>"; //$NON-NLS-N$
  /**
   * "+*" is the value for suppressing all files, and a "-" prefix marks a file entry to
   * unsuppress.
   */
  public static final String OPT_VAL_SUPPRESS_ALL_FILES = "+*"; //$NON-NLS-N$
  public static final String OPT_VAL_UNSUPPRESS_FILE_PREFIX = "-"; //$NON-NLS-N$
}
