package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ellelia.flowanalysis.common.util.dev.UTesting;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.cpp.util.config.UCpptestProperties;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two jobs the master starts as separate processes, each with the java command line that
 * SlaveProcessCommandBuilder builds: the graph builder (CppGraphBuilderMain) and the analysis
 * slave (CppFlowAnalysisSlaveMain, talking with the master over loopback). Both run from a small
 * installation laid out here as the host's would be: bin/cpptestcc1 (the launcher that runs the
 * command after "--"), etc/cpptestcli.jvm (the java to use) and plugins/ holding this build's
 * module classes and jars, of which required_bundles.txt picks the classpath.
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

  private String _sOldRoot;

  @BeforeEach
  void layOutInstallation() throws IOException {
    UTesting.setUnitTesting();
    Path root = _dir.resolve("install"); //$NON-NLS-1$
    Path launcher = Files.createDirectories(root.resolve("bin")).resolve("cpptestcc1"); //$NON-NLS-1$ //$NON-NLS-2$
    Files.writeString(launcher, "#!/bin/sh\nwhile [ $# -gt 0 ] && [ \"$1\" != \"--\" ]; do shift; done\nshift\nexec \"$@\"\n"); //$NON-NLS-1$
    assertTrue(launcher.toFile().setExecutable(true));
    Files.createDirectories(root.resolve("etc")); //$NON-NLS-1$
    Files.writeString(root.resolve("etc/cpptestcli.jvm"), //$NON-NLS-1$
      "java.executable=" + Path.of(System.getProperty("java.home"), "bin", "java") + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    Path plugins = Files.createDirectories(root.resolve("plugins/build")); //$NON-NLS-1$
    for (String sEntry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
      Path entry = Path.of(sEntry).toAbsolutePath();
      if (sEntry.endsWith(".jar")) { //$NON-NLS-1$
        // a jar, as the build made it: 001_cfg-1.0-SNAPSHOT.jar is bundle "001", json-20240303.jar "json"
        Files.createSymbolicLink(plugins.resolve(entry.getFileName()), entry);
      } else if (Files.isDirectory(entry) && entry.endsWith(Path.of("target", "classes"))) { //$NON-NLS-1$ //$NON-NLS-2$
        // a module's classes, as an unpacked bundle named like its jar: 001_cfg/target/classes is "001"
        String sBundle = entry.getParent().getParent().getFileName().toString().split("_", 2)[0]; //$NON-NLS-1$
        Files.createSymbolicLink(Files.createDirectories(plugins.resolve(sBundle)).resolve("bin"), entry); //$NON-NLS-1$
      }
    }
    _sOldRoot = System.setProperty(UCpptestProperties.ROOT_LOCATION_PROPERTY, root.toString());
  }

  @AfterEach
  void restoreRoot() {
    // a job still running after a timeout is one this test started
    ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
    if (_sOldRoot == null) {
      System.clearProperty(UCpptestProperties.ROOT_LOCATION_PROPERTY);
    } else {
      System.setProperty(UCpptestProperties.ROOT_LOCATION_PROPERTY, _sOldRoot);
    }
  }

  @Test
  void graphBuilderProcessesBuildTheGraphsTheAnalyzerChecks() throws Exception {
    // the graphs are built only by CppGraphBuilderMain processes: without them nothing is reported
    assertEquals(List.of("NullPointerDereferenceRule:9"), analyze("cpptest.analyzer.flow.multiprocess.graph.building")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  void analysisSlaveReportsItsViolationsToTheMasterOverLoopback() throws Exception {
    // the master tells the slave to connect to its host name: run only where that is loopback
    assumeTrue(InetAddress.getByName(SystemInfoUtil.getHostName()).isLoopbackAddress());
    // the rules are checked only by CppFlowAnalysisSlaveMain processes, whose replies are the results
    assertEquals(List.of("NullPointerDereferenceRule:9"), analyze("cpptest.analyzer.flow.multiprocess.analysis", //$NON-NLS-1$ //$NON-NLS-2$
      "cpptest.analyzer.flow.multiprocess.analysis.using.socket")); //$NON-NLS-1$
  }

  /**
   * Runs the analyzer through the host, with the given preferences on, and returns the violations
   * as rule:line.
   */
  private List<String> analyze(String... asPreferencesOn) throws IOException {
    return HostRun.analyze(_dir, CODE, List.of("NullPointerDereferenceRule"), asPreferencesOn); //$NON-NLS-1$
  }
}
