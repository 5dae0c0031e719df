package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The debugging dumps that host preferences (-p) switch on: the control-flow graph of each
 * function as XML, and the path-building dumps of the violation search, whose dot labels hold the
 * simulation state, here a C string constant with a quote and a backslash.
 */
class DumpsTest {

  private static final String CODE = String.join("\n", //$NON-NLS-1$
    "void *malloc(unsigned long size);", //$NON-NLS-1$
    "int twice(int x)", //$NON-NLS-1$
    "{", //$NON-NLS-1$
    "  return 2 * x;", //$NON-NLS-1$
    "}", //$NON-NLS-1$
    "int f(int n)", //$NON-NLS-1$
    "{", //$NON-NLS-1$
    "  const char *s = \"x\\\"y\\\\z\";", //$NON-NLS-1$
    "  int *p = (int *)malloc(sizeof(int));", //$NON-NLS-1$
    "  if (n > 0) {", //$NON-NLS-1$
    "    n = 1;", //$NON-NLS-1$
    "  } else {", //$NON-NLS-1$
    "    n = 2;", //$NON-NLS-1$
    "  }", //$NON-NLS-1$
    "  *p = n;", // line 15: not checked against NULL //$NON-NLS-1$
    "  return n;", //$NON-NLS-1$
    "}", //$NON-NLS-1$
    ""); //$NON-NLS-1$

  /** A well-formed dot string: quoted, with every backslash escaping the character after it. */
  private static final String DOT_STRING = "\"(?:[^\"\\\\]++|\\\\.)*+\""; //$NON-NLS-1$

  @TempDir
  Path _dir;

  @Test
  void graphsAndPathBuildingAreDumpedToTheLocation() throws IOException {
    Path dump = _dir.resolve("dump"); //$NON-NLS-1$
    File source = Files.writeString(_dir.resolve("sample.c"), CODE).toFile(); //$NON-NLS-1$
    assertEquals(List.of("NullPointerDereferenceRule:15"), HostRun.violations(HostRun.run(List.of(source), //$NON-NLS-1$
      HostRun.properties("NullPointerDereferenceRule=true"), //$NON-NLS-1$
      HostRun.properties(ConfigurationUtil.DATA_STORAGE_LOCATION_KEY + "=" + _dir.resolve("data"), //$NON-NLS-1$ //$NON-NLS-2$
        "flowanalysis.dump.graphs.level=1", "flowanalysis.dump.graphs.location=" + dump, //$NON-NLS-1$ //$NON-NLS-2$
        "flowanalysis.dump.path.graphs.level=2")))); //$NON-NLS-1$

    // one graph file per function, named function#id, with its statements and then/else edges
    Map<String, String> graphs = new TreeMap<>();
    try (DirectoryStream<Path> files = Files.newDirectoryStream(dump, "*.xml")) { //$NON-NLS-1$
      for (Path file : files) {
        graphs.put(file.getFileName().toString().split("#")[0], Files.readString(file)); //$NON-NLS-1$
      }
    }
    assertEquals(List.of("f", "twice"), List.copyOf(graphs.keySet())); //$NON-NLS-1$ //$NON-NLS-2$
    assertTrue(graphs.get("twice").contains("sample.c (4): return 2 * x;"), graphs.get("twice")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    String f = graphs.get("f"); //$NON-NLS-1$
    assertEquals("sample.c (11): n = 1;", sourceOf(f, "Then")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals("sample.c (13): n = 2;", sourceOf(f, "Else")); //$NON-NLS-1$ //$NON-NLS-2$

    // the path dumps, in a folder per function: Graphviz's dot draws the path tree, then the
    // simulation state beside its text; a .dot file stays only where dot could not run
    List<Path> pathDumps;
    try (Stream<Path> files = Files.walk(dump, 2)) {
      pathDumps = files.filter(file -> !file.getParent().equals(dump)).collect(Collectors.toList());
    }
    assertFalse(pathDumps.isEmpty());
    for (Path file : pathDumps) {
      String sName = file.getFileName().toString();
      if (sName.endsWith(".dot")) { //$NON-NLS-1$
        // outside its strings, a dot file holds only names, brackets, = and ->
        String sDot = Files.readString(file);
        assertTrue(sDot.replaceAll(DOT_STRING, "").matches("[\\w\\s\\[\\]{}=>-]*"), sDot); //$NON-NLS-1$ //$NON-NLS-2$
      } else if (sName.endsWith("Data.txt")) { //$NON-NLS-1$
        // dot draws nothing for a label that is not one valid dot string
        assertTrue(Files.exists(file.resolveSibling(sName.replace(".txt", ".png"))), Files.readString(file)); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  @Test
  void pathBuildingOfFunctionsWithALongCommonPrefixIsDumpedForEach() throws IOException {
    // the two names share their first fifty characters
    String sPrefix = "read_configuration_value_from_the_named_section_xy"; //$NON-NLS-1$
    String sCode = String.join("\n", //$NON-NLS-1$
      "void *malloc(unsigned long size);", //$NON-NLS-1$
      "int " + sPrefix + "_one(int n)", //$NON-NLS-1$ //$NON-NLS-2$
      "{", //$NON-NLS-1$
      "  int *p = (int *)malloc(sizeof(int));", //$NON-NLS-1$
      "  *p = n;", //$NON-NLS-1$
      "  return n;", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      "int " + sPrefix + "_two(int n)", //$NON-NLS-1$ //$NON-NLS-2$
      "{", //$NON-NLS-1$
      "  int *q = (int *)malloc(sizeof(int));", //$NON-NLS-1$
      "  *q = n;", //$NON-NLS-1$
      "  return n;", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    Path dump = _dir.resolve("dump"); //$NON-NLS-1$
    File source = Files.writeString(_dir.resolve("prefix.c"), sCode).toFile(); //$NON-NLS-1$
    HostRun.run(List.of(source), HostRun.properties("NullPointerDereferenceRule=true"), //$NON-NLS-1$
      HostRun.properties(ConfigurationUtil.DATA_STORAGE_LOCATION_KEY + "=" + _dir.resolve("data"), //$NON-NLS-1$ //$NON-NLS-2$
        "flowanalysis.dump.graphs.location=" + dump, "flowanalysis.dump.path.graphs.level=1")); //$NON-NLS-1$ //$NON-NLS-2$

    // one folder of path dumps per function, each with its dumps
    List<Path> folders;
    try (Stream<Path> files = Files.list(dump)) {
      folders = files.filter(Files::isDirectory).collect(Collectors.toList());
    }
    assertEquals(2, folders.size(), folders.toString());
    for (Path folder : folders) {
      try (Stream<Path> files = Files.list(folder)) {
        assertTrue(files.findAny().isPresent(), folder.toString());
      }
    }
  }

  /**
   * @return the source line of the element that the given branch of the graph's if statement leads to
   */
  private static String sourceOf(String sGraph, String sBranch) {
    Matcher branch = Pattern.compile("<" + sBranch + " ref=\"(\\d+)\"").matcher(sGraph); //$NON-NLS-1$ //$NON-NLS-2$
    assertTrue(branch.find(), sGraph);
    Matcher element = Pattern.compile("localId=\"" + branch.group(1) + "\">.*?<FirstLine source=\"([^\"]*)\"", //$NON-NLS-1$ //$NON-NLS-2$
      Pattern.DOTALL).matcher(sGraph);
    assertTrue(element.find(), sGraph);
    return element.group(1);
  }
}
