/*
 * Four tests run in a fixed order. A test with no licence service comes first, then two tests with
 * LicenseService.INSTANCE registered (first in normal mode, then in UTA mode), and last a test
 * with the unit-testing switch set. Console output and setup results are collected into lists so
 * that each test can assert exactly what was reported. After each test, the registered licence
 * service is cleared again. Since the switch stays set once turned on, order 4 must stay last.
 */
package com.ellelia.flowanalysis.common.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.flowanalysis.common.configuration.preferences.DefaultsProvider;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.util.FASetupProblem;
import com.ellelia.flowanalysis.common.util.dev.UTesting;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.results.api.ISetupResult;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.LicenseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The licence gate in front of the analysis. UTesting.setUnitTesting() cannot be switched back,
 * so the test that sets it runs last, and nothing else in these tests sets it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UFALicenseTest {

  /**
   * This name is formatted into the expected messages, so it must match the name passed to the
   * checks.
   */
  private static final String ANALYZER = "C/C++ flow analysis";

  /**
   * JUnit creates a new test instance for each test method by default, so these lists start empty
   * in every test.
   */
  private final List<String> consoleLines = new ArrayList<>();
  private final List<MessageSeverity> severities = new ArrayList<>();
  private final List<ISetupResult> setupResults = new ArrayList<>();

  private final IConsole console = new IConsole() {
    // This overload hands each line to the two-argument writeln with NORMAL severity. That keeps
    // consoleLines and severities the same length, with matching indexes.
    @Override public void writeln(String sLine) { writeln(sLine, MessageSeverity.NORMAL); }
    @Override public void writeln(String sLine, MessageSeverity severity) {
      consoleLines.add(sLine);
      severities.add(severity);
    }
  };

  /** A host context taking setup results, with the given test configuration. */
  private IResultsServiceContext context(Properties testConfig) {
    return new IResultsServiceContext() {
      @Override public void reportSetupResult(ISetupResult result) { setupResults.add(result); }
      @Override public Properties getPreferences() { return new Properties(); }
      @Override public ITestConfiguration getTestConfiguration() {
        return new ITestConfiguration() {
          @Override public String getName() { return "licence test"; }
          @Override public Properties getProperties() { return testConfig; }
        };
      }
    };
  }

  private IResultsServiceContext initialize(boolean bUta) {
    Properties testConfig = new Properties();
    // This flag chooses which check runs. When it is false, the test expects the service check
    // with a setup problem; when it is true, it expects the data check, reported on the console
    // only.
    testConfig.setProperty("flowanalysis.uta.enabled", String.valueOf(bUta));
    IResultsServiceContext ctx = context(testConfig);
    FAGlobalProperties.initialize(ctx, new DefaultsProvider("1.0"));
    return ctx;
  }

  @AfterEach
  void unregisterLicenceService() {
    // Registering null removes the service, so the next test starts from whatever it registers
    // itself.
    ServiceUtil.registerService(ILicenseService.class, null);
  }

  @Test
  @Order(1)
  void withoutLicenceServiceNothingIsLicensed() {
    // This fails if the switch was already set, which the ordering prevents.
    assertFalse(UTesting.isUnitTesting());
    IResultsServiceContext ctx = initialize(false);

    assertFalse(UFALicense.isFlowAnalysisServiceLicensed(ctx));
    // With a null console, the refusal leaves no console line and no setup result.
    assertFalse(UFALicense.isFlowAnalysisConfigurationLicensed(ctx, null, ANALYZER, Collections.emptyList()),
        "no console: refused silently");
    assertTrue(setupResults.isEmpty() && consoleLines.isEmpty());
  }

  @Test
  @Order(2)
  void refusingServiceStopsTheRulesAndReportsASetupProblem() {
    // The assertions that follow show that this registered service refuses both checks.
    ServiceUtil.registerService(ILicenseService.class, LicenseService.INSTANCE);
    IResultsServiceContext ctx = initialize(false);

    assertFalse(UFALicense.isFlowAnalysisServiceLicensed(ctx));
    assertFalse(UFALicense.isFlowAnalysisConfigurationLicensed(ctx, console, ANALYZER, Collections.emptyList()));
    assertEquals(List.of(UFormat.format(Messages.FA_RULES_NOT_LICENSED, new Object[] {ANALYZER})), consoleLines);
    // Exactly one line is written, and it has HIGH severity.
    assertEquals(List.of(MessageSeverity.HIGH), severities);
    assertEquals(1, setupResults.size());
    // The single setup result carries the NO_LICENSE type.
    assertEquals(FASetupProblem.NO_LICENSE, ((FASetupProblem)setupResults.get(0)).getType());
  }

  @Test
  @Order(3)
  void inUtaModeTheDataFeatureIsCheckedAndOnlyTheConsoleIsTold() {
    ServiceUtil.registerService(ILicenseService.class, LicenseService.INSTANCE);
    IResultsServiceContext ctx = initialize(true);

    // In UTA mode, the data-not-licensed message is expected and no setup result is reported.
    assertFalse(UFALicense.isFlowAnalysisConfigurationLicensed(ctx, console, ANALYZER, Collections.emptyList()));
    assertEquals(List.of(UFormat.format(Messages.FA_DATA_NOT_LICENSED, new Object[] {ANALYZER})), consoleLines);
    assertTrue(setupResults.isEmpty());
  }

  @Test
  @Order(4)
  void onlyTheUnitTestingSwitchLetsTheChecksPass() {
    IResultsServiceContext ctx = initialize(false);
    // No licence service is registered here, because the AfterEach method cleared it. The checks
    // pass anyway, and nothing is written to the console or reported as a setup result.
    UTesting.setUnitTesting();

    assertTrue(UFALicense.isFlowAnalysisServiceLicensed(ctx));
    assertTrue(UFALicense.isFlowAnalysisConfigurationLicensed(ctx, console, ANALYZER, Collections.emptyList()));
    assertTrue(consoleLines.isEmpty() && setupResults.isEmpty());
  }
}
