package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IUnprocessedCodeElement;
import com.ellelia.flowanalysis.common.cfg.result.IGraphCreationResult;
import com.ellelia.flowanalysis.common.util.dev.UTesting;
import com.ellelia.flowanalysis.cpp.core.IFlowAnalyzerConsts;
import com.ellelia.flowanalysis.cpp.core.analysis.LocalCppGraphFactory;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.frontend.FrontEnd;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The compiler front-end (its stand-in) compiles a C file with the analyzer's IL data options, and
 * the graph builder builds one CFG per function from the IL data file it writes.
 */
class LocalCppGraphFactoryTest {

  private static final String CODE = String.join("\n", //$NON-NLS-1$
    "typedef unsigned long size_t;", //$NON-NLS-1$
    "void *malloc(size_t size);", //$NON-NLS-1$
    "void free(void *ptr);", //$NON-NLS-1$
    "", //$NON-NLS-1$
    "int average(int *values, int count)", //$NON-NLS-1$
    "{", //$NON-NLS-1$
    "  int sum = 0;", //$NON-NLS-1$
    "  for (int i = 0; i < count; i++) {", //$NON-NLS-1$
    "    sum += values[i];", //$NON-NLS-1$
    "  }", //$NON-NLS-1$
    "  return sum / count;", // line 11: count can be zero //$NON-NLS-1$
    "}", //$NON-NLS-1$
    "", //$NON-NLS-1$
    "int main(void)", //$NON-NLS-1$
    "{", //$NON-NLS-1$
    "  int data[4];", //$NON-NLS-1$
    "  int *p = (int *)malloc(sizeof(int));", //$NON-NLS-1$
    "  *p = 0;", // line 18: not checked against NULL //$NON-NLS-1$
    "  for (int i = 0; i < 4; i++) {", //$NON-NLS-1$
    "    data[i] = i;", //$NON-NLS-1$
    "  }", //$NON-NLS-1$
    "  int result = average(data, *p);", //$NON-NLS-1$
    "  free(p);", //$NON-NLS-1$
    "  return result;", //$NON-NLS-1$
    "}", //$NON-NLS-1$
    ""); //$NON-NLS-1$

  @TempDir
  Path _dir;

  @Test
  void buildsOneGraphPerFunctionFromFrontEndILData() throws Exception {
    UTesting.setUnitTesting();
    File source = Files.writeString(_dir.resolve("sample.c"), CODE).toFile().getAbsoluteFile(); //$NON-NLS-1$
    File ilData = _dir.resolve("il.data").toFile(); //$NON-NLS-1$
    // the IL data options as CppFlowAnalyzer.getConfigurationForSource gives them
    List<String> options = List.of(
      IFlowAnalyzerConsts.OPT_FA_IL_DATA_OUTPUT_FILE.getPsrcFormat(ilData.getAbsolutePath()),
      IFlowAnalyzerConsts.OPT_FA_IGNORE_IL_DATA_FROM_FILE.getPsrcFormat("+*"), //$NON-NLS-1$
      IFlowAnalyzerConsts.OPT_FA_IGNORE_IL_DATA_FROM_FILE.getPsrcFormat("-" + source.getAbsolutePath()), //$NON-NLS-1$
      IFlowAnalyzerConsts.OPT_FA_IL_DATA_EXTRA_INFO.getPsrcFormat("1", source.getAbsolutePath())); //$NON-NLS-1$
    assertEquals(0, FrontEnd.run(source, options));

    // a source file of the scope as the host builds it
    FlowAnalysisHost.SourceFile sourceFile = new FlowAnalysisHost.SourceFile(source);
    Map<File, IFileTestableInput> inputs = Map.of(source, sourceFile);
    IGraphCreationResult[] results = new LocalCppGraphFactory(inputs).create(sourceFile, ilData,
      _dir.resolve("macros.data").toFile()); //$NON-NLS-1$

    Map<String, IMethodCfg> graphs = new TreeMap<>();
    for (IGraphCreationResult result : results) {
      assertTrue(result.isSuccessful(), String.valueOf(result.getException()));
      graphs.put(result.getMethod().getName(), result.getGraph());
    }
    assertEquals(List.of("average", "main"), new ArrayList<>(graphs.keySet())); //$NON-NLS-1$ //$NON-NLS-2$
    List<Integer> lines = new ArrayList<>();
    for (IMethodCfg graph : graphs.values()) {
      for (IControlFlowElement element : graph.getElements()) {
        // every statement and expression was understood, and has its place in the source
        assertTrue(!(element instanceof IUnprocessedCodeElement),
          () -> ((IUnprocessedCodeElement)element).getDescription());
        if (element.getSourceLocation() != null) {
          lines.add(element.getSourceLocation().getStartLine());
        }
      }
    }
    assertTrue(lines.contains(11) && lines.contains(18), lines.toString());
  }
}
