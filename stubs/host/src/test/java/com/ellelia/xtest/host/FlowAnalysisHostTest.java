package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.flowanalysis.common.util.dev.UTesting;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IRuleViolation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the host example on a C file that dereferences an unchecked malloc result, and on one that
 * checks it first.
 */
class FlowAnalysisHostTest {

  private static final String RULE = "NullPointerDereferenceRule"; //$NON-NLS-1$

  private static final String CHECKED = String.join("\n", //$NON-NLS-1$
    "void *malloc(unsigned long size);", //$NON-NLS-1$
    "void f(void)", //$NON-NLS-1$
    "{", //$NON-NLS-1$
    "  int *p = (int *)malloc(sizeof(int));", //$NON-NLS-1$
    "  if (p != 0) {", //$NON-NLS-1$
    "    *p = 1;", //$NON-NLS-1$
    "  }", //$NON-NLS-1$
    "}", //$NON-NLS-1$
    ""); //$NON-NLS-1$

  @TempDir
  Path _dir;

  @Test
  void reportsUncheckedMallocDereferenceOnly() throws IOException {
    UTesting.setUnitTesting();

    List<IRuleViolation> unchecked = violations("unchecked.c", HostRun.UNCHECKED); //$NON-NLS-1$
    assertEquals(1, unchecked.size(), unchecked.toString());
    assertEquals(RULE, unchecked.get(0).getRuleId());
    assertEquals(5, unchecked.get(0).getResultLocation().getSourceRange().getStartLine());

    assertEquals(List.of(), violations("checked.c", CHECKED)); //$NON-NLS-1$
  }

  @Test
  void nullConstantPassedToStrlenIsReportedAfterAnotherNullWasReported() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "unsigned long strlen(const char *s);", //$NON-NLS-1$
      "void f(void)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  char *p = 0;", //$NON-NLS-1$
      "  *p = 1;", // line 5 //$NON-NLS-1$
      "  strlen(0);", // line 6 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    List<String> messages = HostRun.messages(Files.createTempDirectory(_dir, "run"), code, List.of(RULE)); //$NON-NLS-1$
    assertTrue(messages.contains(RULE + ":5: \"p\" may possibly be null"), messages.toString()); //$NON-NLS-1$
    assertTrue(messages.contains(RULE + ":6: \"0\" may possibly be null"), messages.toString()); //$NON-NLS-1$
  }

  private List<IRuleViolation> violations(String sName, String sCode) throws IOException {
    File source = Files.writeString(_dir.resolve(sName), sCode).toFile();
    Properties testConfig = HostRun.properties(RULE + "=true"); //$NON-NLS-1$
    Properties preferences = HostRun.properties(ConfigurationUtil.DATA_STORAGE_LOCATION_KEY + "=" + _dir.resolve(sName + ".data")); //$NON-NLS-1$ //$NON-NLS-2$
    List<IRuleViolation> violations = new ArrayList<>();
    for (IResult result : FlowAnalysisHost.run(List.of(source), testConfig, preferences)) {
      if (result instanceof IRuleViolation) {
        violations.add((IRuleViolation)result);
      }
    }
    return violations;
  }
}
