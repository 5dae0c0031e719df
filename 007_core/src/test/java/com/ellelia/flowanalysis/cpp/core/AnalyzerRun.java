package com.ellelia.flowanalysis.cpp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ellelia.flowanalysis.common.util.dev.UTesting;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.CppCSFARuleStrategy;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.cpp.api.build.IBuildData;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.frontend.FrontEnd;
import com.ellelia.xtest.cpp.util.build.BuildData;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.IRuleViolation;
import com.ellelia.xtest.results.api.ISetupResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Runs the analyzer on one C source file as the host does: the front-end stand-in compiles the file
 * with the options CppFlowAnalyzer gives for it, then the analyzer checks it with the given rules
 * enabled in the test configuration.
 */
public final class AnalyzerRun {

  private AnalyzerRun() {
  }

  /**
   * Writes the code to dir/sample.c, analyzes it with the rules on and the given preferences set to
   * true, keeping the analysis data in dir/data (so each dir is a fresh analysis), and returns the
   * violations as rule:line. Fails if any setup problem was reported.
   */
  public static List<String> analyze(Path dir, String code, Collection<String> rules, String... asPreferencesOn)
      throws IOException {
    UTesting.setUnitTesting();
    // the enabled rules are kept from the first analysis in this JVM until cleared
    CppCSFARuleStrategy.INSTANCE.clear();
    File source = Files.writeString(dir.resolve("sample.c"), code).toFile(); //$NON-NLS-1$
    Properties preferences = new Properties();
    preferences.setProperty(ConfigurationUtil.DATA_STORAGE_LOCATION_KEY, dir.resolve("data").toString()); //$NON-NLS-1$
    preferences.setProperty(CppFlowAnalyzer.ENABLED_KEY, "true"); //$NON-NLS-1$
    for (String sKey : asPreferencesOn) {
      preferences.setProperty(sKey, "true"); //$NON-NLS-1$
    }
    Properties testConfig = new Properties();
    for (String sRule : rules) {
      testConfig.setProperty(sRule, "true"); //$NON-NLS-1$
    }
    Context context = new Context(preferences, testConfig);
    SourceFile sourceFile = new SourceFile(source);

    CppFlowAnalyzer analyzer = new CppFlowAnalyzer();
    List<String> options = new ArrayList<>(analyzer.getGlobalConfiguration(context));
    options.addAll(analyzer.getConfigurationForSource(sourceFile, context));
    int exitCode = FrontEnd.run(source, options);
    // a clean input must be one the front-end compiles, not one that gives no graphs
    assertEquals(0, exitCode, "front-end exit code"); //$NON-NLS-1$
    analyzer.notifyCodeAnalyzerFinished(sourceFile, context, exitCode);
    Iterable<IResult> results = assertTimeoutPreemptively(Duration.ofMinutes(3),
      () -> analyzer.attachAnalyzer(List.<ITestableInput>of(sourceFile), context, EmptyProgressMonitor.getInstance()));

    List<String> violations = new ArrayList<>();
    for (IResult result : results) {
      if (result instanceof IRuleViolation) {
        IRuleViolation violation = (IRuleViolation)result;
        violations.add(violation.getRuleId() + ":" + violation.getResultLocation().getSourceRange().getStartLine()); //$NON-NLS-1$
      }
    }
    assertEquals(List.of(), context._setupResults);
    return violations;
  }

  private static final class Context implements IResultsServiceContext, ITestConfiguration {

    private final Properties _preferences;
    private final Properties _testConfig;
    private final List<ISetupResult> _setupResults = Collections.synchronizedList(new ArrayList<>());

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
      return "AnalyzerRun"; //$NON-NLS-1$
    }

    public Properties getProperties() {
      return _testConfig;
    }

    public void reportSetupResult(ISetupResult result) {
      _setupResults.add(result);
    }
  }

  private static final class SourceFile implements ISourceFileScope {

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
