package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ellelia.flowanalysis.common.util.EncodingUtil;
import com.ellelia.xtest.common.SystemInfoUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two jobs the master starts as separate processes, each with the command line that
 * SlaveProcessCommandBuilder builds, "root/bin/cpptestcc1 ... -- java -classpath ...": the
 * graph builder (CppGraphBuilderMain) and the analysis slave (CppFlowAnalysisSlaveMain, reporting
 * to the master through a results file or over loopback). The root is the installation that the
 * build lays out in target/install (see pom.xml) and that surefire names in
 * com.ellelia.root.location, as the README start does: the launcher bin/cpptestcc1, which is the
 * only way the processes start, etc/cpptestcli.jvm and plugins/.
 */
class MultiprocessJobsTest {

  private static final String CODE = String.join("\n", //$NON-NLS-1$
    "void *malloc(unsigned long size);", //$NON-NLS-1$
    "int twice(int x)", //$NON-NLS-1$
    "{", //$NON-NLS-1$
    "  return 2 * x;", //$NON-NLS-1$
    "}", //$NON-NLS-1$
    "void f(void)", //$NON-NLS-1$
    "{", //$NON-NLS-1$
    "  int *p = (int *)malloc(sizeof(int));", //$NON-NLS-1$
    "  *p = 1;", // line 9: not checked against NULL //$NON-NLS-1$
    "}", //$NON-NLS-1$
    ""); //$NON-NLS-1$

  @TempDir
  Path _dir;

  @AfterEach
  void stopJobs() {
    // a job still running after a timeout is one this test started
    ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
  }

  @Test
  void graphBuilderProcessesBuildTheGraphsTheAnalyzerChecks() throws Exception {
    // the graphs are built only by CppGraphBuilderMain processes: without them nothing is reported
    assertEquals(List.of("NullPointerDereferenceRule:9"), analyze("cpptest.analyzer.flow.multiprocess.graph.building")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  void analysisSlaveReportsItsViolationsToTheMasterInItsResultsFile() throws Exception {
    // the rules are checked only by CppFlowAnalysisSlaveMain processes, whose results files are the results
    assertEquals(List.of("NullPointerDereferenceRule:9"), analyze("cpptest.analyzer.flow.multiprocess.analysis")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  void analysisSlaveReportsItsViolationsToTheMasterOverLoopback() throws Exception {
    // the master tells the slave to connect to its host name: run only where that is loopback
    assumeTrue(InetAddress.getByName(SystemInfoUtil.getHostName()).isLoopbackAddress());
    // the rules are checked only by CppFlowAnalysisSlaveMain processes, whose replies are the results
    assertEquals(List.of("NullPointerDereferenceRule:9"), analyze("cpptest.analyzer.flow.multiprocess.analysis", //$NON-NLS-1$ //$NON-NLS-2$
      "cpptest.analyzer.flow.multiprocess.analysis.using.socket")); //$NON-NLS-1$
  }

  @Test
  void analysisSlaveReportsTheViolationsOfAFileInAFolderWithANonAsciiName() throws Exception {
    // the results file holds the file path in the native encoding, where this name takes more bytes than characters
    String sFolder = "d\u00e9j\u00e0"; //$NON-NLS-1$
    byte[] aBytes = sFolder.getBytes(EncodingUtil.getNativeEncoding());
    assumeTrue(aBytes.length > sFolder.length() && sFolder.equals(new String(aBytes, EncodingUtil.getNativeEncoding())));
    Path dir = Files.createDirectory(_dir.resolve(sFolder));
    assertEquals(List.of("NullPointerDereferenceRule:9"), HostRun.analyze(dir, CODE, List.of("NullPointerDereferenceRule"), //$NON-NLS-1$ //$NON-NLS-2$
      "cpptest.analyzer.flow.multiprocess.analysis")); //$NON-NLS-1$
  }

  /**
   * Runs the analyzer through the host, with the given preferences on, and returns the violations
   * as rule:line.
   */
  private List<String> analyze(String... asPreferencesOn) throws IOException {
    return HostRun.analyze(_dir, CODE, List.of("NullPointerDereferenceRule"), asPreferencesOn); //$NON-NLS-1$
  }
}
