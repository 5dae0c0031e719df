package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.flowanalysis.common.util.IOUtil;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IRuleViolation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs of the host one after another over the same data folder: an unchanged file keeps its IL
 * data and graphs, and a changed one is analyzed again.
 */
class IncrementalRunsTest {

  private static final String RULE = "NullPointerDereferenceRule"; //$NON-NLS-1$

  private static final String LEAKS_RULE = "CppResourceLeaksRule"; //$NON-NLS-1$

  /** Set to true as the rules are: each source's caches in a folder of its own. */
  private static final String PER_FILE_CACHES = "com.ellelia.xtest.checker.flowanalysis.incrementalCachesPerFileEnabled"; //$NON-NLS-1$

  private static final String FIX = "  if (p != 0) *p = 1;"; //$NON-NLS-1$

  @TempDir
  Path _dir;

  @Test
  void unchangedFileReusesItsILDataAndAChangedOneIsAnalyzedAgain() throws Exception {
    // it includes a header of its folder: the include data names it
    Files.writeString(_dir.resolve("sample.h"), "/* nothing */\n"); //$NON-NLS-1$ //$NON-NLS-2$
    File source = write("sample.c", "#include \"sample.h\"\n" + HostRun.UNCHECKED); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of("sample.c:6"), run(List.of(source))); //$NON-NLS-1$
    File ilData = find("sample.c", "il.data"); //$NON-NLS-1$ //$NON-NLS-2$
    File graphIds = find("sample.c", "cfg_ids.dat"); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(_dir.resolve("sample.h").toString()), //$NON-NLS-1$
      Files.readAllLines(find("sample.c", "ipro.data").toPath())); //$NON-NLS-1$ //$NON-NLS-2$
    long ilDataTime = ilData.lastModified();
    long graphIdsTime = graphIds.lastModified();

    assertEquals(List.of("sample.c:6"), run(List.of(source))); //$NON-NLS-1$
    assertEquals(ilDataTime, ilData.lastModified(), "il.data is rewritten for an unchanged file"); //$NON-NLS-1$
    assertEquals(graphIdsTime, graphIds.lastModified(), "the graphs of an unchanged file are built again"); //$NON-NLS-1$

    Files.writeString(source.toPath(), Files.readString(source.toPath()).replace("  *p = 1;", FIX)); //$NON-NLS-1$
    assertEquals(List.of(), run(List.of(source)));
    assertNotEquals(ilDataTime, ilData.lastModified());
  }

  @Test
  void fixingOneOfTwoFilesRemovesOnlyItsViolation() throws Exception {
    File first = write("first.c", HostRun.UNCHECKED.replace("void f", "void first")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    File second = write("second.c", HostRun.UNCHECKED.replace("void f", "void second")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    assertEquals(List.of("first.c:5", "second.c:5"), run(List.of(first, second))); //$NON-NLS-1$ //$NON-NLS-2$
    File secondGraphIds = find("second.c", "cfg_ids.dat"); //$NON-NLS-1$ //$NON-NLS-2$
    long secondGraphIdsTime = secondGraphIds.lastModified();

    Files.writeString(first.toPath(), Files.readString(first.toPath()).replace("  *p = 1;", FIX)); //$NON-NLS-1$
    assertEquals(List.of("second.c:5"), run(List.of(first, second))); //$NON-NLS-1$
    // the violation of the unchanged file is found on its stored graphs
    assertEquals(secondGraphIdsTime, secondGraphIds.lastModified());
  }

  @Test
  void removingTheLegacyDataKeepsTheFolderALinkInItNames() throws Exception {
    Path elsewhere = Files.createDirectories(_dir.resolve("elsewhere")); //$NON-NLS-1$
    Path kept = Files.writeString(elsewhere.resolve("kept.txt"), "kept\n"); //$NON-NLS-1$ //$NON-NLS-2$
    Path legacy = Files.createDirectories(_dir.resolve("data").resolve("com.ellelia.xtest.cpp.flowanalyzer")); //$NON-NLS-1$ //$NON-NLS-2$
    Files.createSymbolicLink(legacy.resolve("link"), elsewhere); //$NON-NLS-1$
    assertEquals(List.of("sample.c:5"), run(List.of(write("sample.c", HostRun.UNCHECKED)))); //$NON-NLS-1$ //$NON-NLS-2$
    assertTrue(Files.exists(kept), "a file outside the data folder was deleted"); //$NON-NLS-1$
  }

  @Test
  void aRuleLeftOutOfARunAfterACalleeChangedKeepsItsViolation() throws Exception {
    File first = write("first.c", String.join("\n", //$NON-NLS-1$ //$NON-NLS-2$
      "void *malloc(unsigned long size);", //$NON-NLS-1$
      "int g(int n);", //$NON-NLS-1$
      "int f(int n)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  int *p = (int *)malloc(sizeof(int));", //$NON-NLS-1$
      "  n = g(n);", //$NON-NLS-1$
      "  *p = n;", // line 7: p may be null //$NON-NLS-1$
      "  return n;", //$NON-NLS-1$
      "}", // line 9: p is not released //$NON-NLS-1$
      "")); //$NON-NLS-1$
    File second = write("second.c", "int g(int n) { return n + 1; }\n"); //$NON-NLS-1$ //$NON-NLS-2$
    List<File> sources = List.of(first, second);
    assertEquals(List.of("first.c:7", "first.c:9"), run(sources, RULE, LEAKS_RULE)); //$NON-NLS-1$ //$NON-NLS-2$

    // the callee changes in a run without the leak rule, so f is analyzed again for the null rule alone
    Files.writeString(second.toPath(), "int g(int n) { return n + 2; }\n"); //$NON-NLS-1$
    assertEquals(List.of("first.c:7"), run(sources, RULE)); //$NON-NLS-1$
    assertEquals(List.of("first.c:7", "first.c:9"), run(sources, RULE, LEAKS_RULE)); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  void aFileWhoseCachesCannotBeOpenedIsAnalyzedWithoutThem() throws Exception {
    File source = write("sample.c", HostRun.UNCHECKED); //$NON-NLS-1$
    assertEquals(List.of("sample.c:5"), run(List.of(source), RULE, PER_FILE_CACHES)); //$NON-NLS-1$
    // a file in place of the source's cache folder: its caches fail to open, also after emptying it
    Path cacheDir = find("sample.c", "hotspots").getParentFile().toPath(); //$NON-NLS-1$ //$NON-NLS-2$
    IOUtil.recursivelyRemove(cacheDir.toFile());
    Files.writeString(cacheDir, ""); //$NON-NLS-1$
    assertEquals(List.of("sample.c:5"), run(List.of(source), RULE, PER_FILE_CACHES)); //$NON-NLS-1$
  }

  private File write(String sName, String sCode) throws IOException {
    return Files.writeString(_dir.resolve(sName), sCode).toFile();
  }

  /**
   * Analyzes the sources incrementally, the data kept in dir/data, and returns the violations as
   * file:line.
   */
  private List<String> run(List<File> sources) {
    return run(sources, RULE);
  }

  private List<String> run(List<File> sources, String... asRules) {
    Properties testConfig = HostRun.properties("com.ellelia.xtest.checker.flowanalysis.incrementalEnabled=true"); //$NON-NLS-1$
    for (String sRule : asRules) {
      testConfig.setProperty(sRule, "true"); //$NON-NLS-1$
    }
    Properties preferences = HostRun.properties(ConfigurationUtil.DATA_STORAGE_LOCATION_KEY + "=" + _dir.resolve("data")); //$NON-NLS-1$ //$NON-NLS-2$
    List<String> violations = new ArrayList<>();
    for (IResult result : HostRun.run(sources, testConfig, preferences)) {
      if (result instanceof IRuleViolation) {
        IResultLocation location = ((IRuleViolation)result).getResultLocation();
        violations.add(((IFileTestableInput)location.getTestableInput()).getFileLocation().getName() + ":" //$NON-NLS-1$
          + location.getSourceRange().getStartLine());
      }
    }
    Collections.sort(violations);
    return violations;
  }

  /**
   * @return the named data file of the given source file (in the source's data folder, named after it)
   */
  private File find(String sSource, String sName) throws IOException {
    try (Stream<Path> paths = Files.walk(_dir.resolve("data"))) { //$NON-NLS-1$
      return paths.filter(path -> path.getFileName().toString().equals(sName)
        && path.getParent().getFileName().toString().startsWith(sSource + '_')).findFirst().orElseThrow().toFile();
    }
  }
}
