/*
 * Stands in for the host tool (outside code, not part of this project). It does the host's part
 * of a run and no more: it loads the analyzer service of 007_core (CppFlowAnalyzer), gives it a
 * scope and a context, runs the compiler front-end stand-in with the analyzer's options and shows
 * the results.
 */
package com.ellelia.xtest.host;

import com.ellelia.flowanalysis.cpp.core.CppFlowAnalyzer;
import com.ellelia.flowanalysis.cpp.core.IFlowAnalyzerConsts;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.CppCSFARuleStrategy;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.rules.IRulesService;
import com.ellelia.xtest.configuration.rules.RulesService;
import com.ellelia.xtest.cpp.api.build.IBuildData;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.frontend.FrontEnd;
import com.ellelia.xtest.cpp.util.build.BuildData;
import com.ellelia.xtest.cpp.util.build.MacrosProcessorUtil;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.scope.api.ScopeAttributes;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Runs the flow analyzer on C files given on the command line, with the named rules enabled:
 *
 * <pre>
 * FlowAnalysisHost file.c [file.c ...] RuleId [RuleId ...] [key=value ...] [-p key=value ...]
 * </pre>
 *
 * Arguments naming existing files are sources; {@code key=value} sets a property of the test
 * configuration and {@code -p key=value} a host preference; the others are rule ids (a test
 * configuration property {@code RuleId=true}). The analysis data stays between runs in the folder
 * that the preference {@link ConfigurationUtil#DATA_STORAGE_LOCATION_KEY} names, by default
 * {@value #DEFAULT_DATA_DIR} in the working directory.
 */
public final class FlowAnalysisHost {

  /** The data folder, in the working directory, when no preference names one. */
  public static final String DEFAULT_DATA_DIR = "flowanalysis-data"; //$NON-NLS-1$

  private FlowAnalysisHost() {
  }

  public static void main(String[] args) {
    List<File> sources = new ArrayList<>();
    Properties testConfig = new Properties();
    Properties preferences = new Properties();
    for (int i = 0; i < args.length; i++) {
      if ("-p".equals(args[i]) && (i + 1 < args.length)) { //$NON-NLS-1$
        setProperty(preferences, args[++i]);
      } else if (new File(args[i]).isFile()) {
        sources.add(new File(args[i]));
      } else if (!setProperty(testConfig, args[i])) {
        testConfig.setProperty(args[i], "true"); //$NON-NLS-1$
      }
    }
    if (sources.isEmpty() || testConfig.isEmpty()) {
      System.err.println("usage: FlowAnalysisHost file.c [file.c ...] RuleId [RuleId ...] [key=value ...] [-p key=value ...]"); //$NON-NLS-1$
      System.exit(2);
    }
    // The host's licence service: the stand-in, which refuses every feature.
    ServiceUtil.registerService(ILicenseService.class, LicenseService.INSTANCE);
    run(sources, testConfig, preferences);
  }

  /**
   * Sets the property of a key=value argument.
   *
   * @return false, setting nothing, when the argument is not key=value
   */
  static boolean setProperty(Properties properties, String sKeyValue) {
    int iEq = sKeyValue.indexOf('=');
    if (iEq <= 0) {
      return false;
    }
    properties.setProperty(sKeyValue.substring(0, iEq), sKeyValue.substring(iEq + 1));
    return true;
  }

  /**
   * Runs the analyzer over the sources with the given test configuration (the enabled rules among
   * its properties) and host preferences, prints what it reports and returns it (violations and
   * setup results). The analyzer's switch stays the host's; the licence is no preference: it is the
   * licence service's answer.
   */
  public static List<IResult> run(List<File> sources, Properties testConfig, Properties extraPreferences) {
    // the enabled rules are kept from the first analysis in this JVM until cleared
    CppCSFARuleStrategy.INSTANCE.clear();
    Properties preferences = new Properties();
    preferences.setProperty(ConfigurationUtil.DATA_STORAGE_LOCATION_KEY, new File(DEFAULT_DATA_DIR).getAbsolutePath());
    preferences.putAll(extraPreferences);
    preferences.setProperty(CppFlowAnalyzer.ENABLED_KEY, "true"); //$NON-NLS-1$
    Context context = new Context(preferences, testConfig);
    IConsole console = ConsoleServiceUtil.getConsoleSafe(context);
    ServiceUtil.registerService(IRulesService.class, new RulesService(context));

    List<ITestableInput> scope = new ArrayList<>();
    for (File source : sources) {
      SourceFile sourceFile = new SourceFile(source);
      ScopeAttributes.setAccepted(sourceFile, true);
      scope.add(sourceFile);
    }

    CppFlowAnalyzer analyzer = new CppFlowAnalyzer();
    if (!analyzer.isEnabled(context, console)) {
      console.writeln("The flow analyzer is disabled."); //$NON-NLS-1$
      return context._results;
    }
    List<String> globalOptions = analyzer.getGlobalConfiguration(context);
    if (!analyzer.isLicenseEnabled(context)) {
      console.writeln("Flow analysis is not licensed: the host's licence service refuses every feature," //$NON-NLS-1$
        + " so no rule runs and nothing is reported."); //$NON-NLS-1$
    }
    for (ITestableInput input : scope) {
      SourceFile sourceFile = (SourceFile)input;
      List<String> options = analyzer.getConfigurationForSource(sourceFile, context);
      if (options != null) {
        // the front-end writes the IL data file that the analyzer reads
        List<String> allOptions = new ArrayList<>();
        if (globalOptions != null) {
          allOptions.addAll(globalOptions);
        }
        // the analyzer's placeholder for the macros processor: its output option when the
        // analyzer wants macros data, nothing otherwise
        boolean bPproNeeded = analyzer.isPproDataNeeded(sourceFile, context);
        for (String sOption : options) {
          if (!IFlowAnalyzerConsts.OPT_PPRO_PLACEHOLDER.equals(sOption)) {
            allOptions.add(sOption);
          } else if (bPproNeeded) {
            allOptions.add(MacrosProcessorUtil.OPT_OUTPUT_FILE.getPsrcFormat(
              MacrosProcessorUtil.getDataFile(sourceFile, preferences).getAbsolutePath()));
          }
        }
        int exitCode = FrontEnd.run(sourceFile.getFileLocation(), allOptions);
        analyzer.notifyCodeAnalyzerFinished(sourceFile, context, exitCode);
      }
    }
    Iterable<IResult> results = analyzer.attachAnalyzer(scope, context, EmptyProgressMonitor.getInstance());
    if (results == null) {
      console.writeln("No rule was enabled and licensed: nothing was analyzed."); //$NON-NLS-1$
    } else {
      for (IResult result : results) {
        context._results.add(result);
      }
    }
    for (IResult result : context._results) {
      if (result instanceof IRuleViolation) {
        IRuleViolation violation = (IRuleViolation)result;
        console.writeln(violation.getRuleId() + ": " + getLocation(violation.getResultLocation()) + ": " //$NON-NLS-1$ //$NON-NLS-2$
          + violation.getMessage());
      } else if (result instanceof ISetupResult) {
        console.writeln("Setup: " + result); //$NON-NLS-1$
      }
    }
    return context._results;
  }

  private static String getLocation(IResultLocation location) {
    if (location == null) {
      return "?"; //$NON-NLS-1$
    }
    ITestableInput input = location.getTestableInput();
    String sFile = (input instanceof IFileTestableInput) ? ((IFileTestableInput)input).getFileLocation().getPath()
      : String.valueOf(input);
    ISourceRange range = location.getSourceRange();
    return (range != null) ? (sFile + ':' + range.getStartLine()) : sFile;
  }

  /**
   * The context of the run: preferences, a test configuration and the setup results reported.
   */
  private static final class Context implements IResultsServiceContext, ITestConfiguration {

    private final Properties _preferences;
    private final Properties _testConfig;
    private final List<IResult> _results = Collections.synchronizedList(new ArrayList<>());

    Context(Properties preferences, Properties testConfig) {
      _preferences = preferences;
      _testConfig = testConfig;
    }

    public Properties getPreferences() {
      return _preferences;
    }

    public ITestConfiguration getTestConfiguration() {
      return this;
    }

    public String getName() {
      return "Example"; //$NON-NLS-1$
    }

    public Properties getProperties() {
      return _testConfig;
    }

    public void reportSetupResult(ISetupResult result) {
      _results.add(result);
    }
  }

  /**
   * A C source file of the scope, built with no particular settings and including no header of
   * the scope.
   */
  static final class SourceFile implements ISourceFileScope {

    private final File _file;
    private Collection<IHeaderFileScope> _headers = Collections.emptyList();

    SourceFile(File file) {
      _file = file.getAbsoluteFile();
    }

    public String getName() {
      return _file.getName();
    }

    public File getFileLocation() {
      return _file;
    }

    public String getEncoding() {
      return null;
    }

    public IBuildData getBuildData() {
      return BuildData.EMPTY;
    }

    public Collection<IHeaderFileScope> getHeaderFiles() {
      return _headers;
    }

    public void setHeaderFiles(Collection<IHeaderFileScope> headers) {
      _headers = headers;
    }
  }
}
