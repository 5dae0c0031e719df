package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Flow rules other than null dereference, run by the analyzer as the program runs it (in one
 * process): each finds its fault on the path where it happens, at the line it happens, and nothing
 * in the same code once the fault is mended.
 */
class FlowRulesTest {

  private static final String STDLIB = String.join("\n", //$NON-NLS-1$
    "typedef struct _IO_FILE FILE;", //$NON-NLS-1$
    "FILE *fopen(const char *name, const char *mode);", //$NON-NLS-1$
    "int fclose(FILE *stream);", //$NON-NLS-1$
    "void *malloc(unsigned long size);", //$NON-NLS-1$
    "void free(void *p);", //$NON-NLS-1$
    ""); // the code below starts on line 6 //$NON-NLS-1$

  @TempDir
  Path _dir;

  @Test
  void fileLeftOpenOnOneReturnPathIsALeak() throws IOException {
    // a resource of the rule's models (fopen opens, fclose closes), not memory; the leak is
    // reported where the function is left
    String code = String.join("\n", //$NON-NLS-1$
      "int f(int n)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  FILE *in = fopen(\"in.txt\", \"r\");", //$NON-NLS-1$
      "  if (in == 0) return -1;", //$NON-NLS-1$
      "  if (n > 0) return n;", // in is still open //$NON-NLS-1$
      "  fclose(in);", //$NON-NLS-1$
      "  return 0;", //$NON-NLS-1$
      "}", // line 13 //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("CppResourceLeaksRule:13"), analyze("CppResourceLeaksRule", code)); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze("CppResourceLeaksRule", //$NON-NLS-1$
      code.replace("if (n > 0) return n;", "if (n > 0) { fclose(in); return n; }"))); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  void memoryNotFreedAtTheEndIsALeak() throws IOException {
    // memory (malloc allocates, free releases) is tracked through the C/C++ memory descriptor of
    // CppCSFARuleStrategy, apart from the other resources
    String code = String.join("\n", //$NON-NLS-1$
      "int f(int n)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  int *p = (int *)malloc(sizeof(int));", //$NON-NLS-1$
      "  if (p == 0) return 0;", //$NON-NLS-1$
      "  *p = n;", //$NON-NLS-1$
      "  return *p;", //$NON-NLS-1$
      "}", // line 12: p is lost //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("CppResourceLeaksRule:12"), analyze("CppResourceLeaksRule", code)); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze("CppResourceLeaksRule", //$NON-NLS-1$
      code.replace("  return *p;", "  n = *p;\n  free(p);\n  return n;"))); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  void loopIndexPastTheLastElementOverflowsTheArray() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "void f(void)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  int a[10];", //$NON-NLS-1$
      "  int i;", //$NON-NLS-1$
      "  for (i = 0; i <= 10; i++) {", //$NON-NLS-1$
      "    a[i] = i;", // line 11: a[10] on the last pass //$NON-NLS-1$
      "  }", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("CppArrayOverflowRule:11"), analyze("CppArrayOverflowRule", code)); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze("CppArrayOverflowRule", code.replace("i <= 10", "i < 10"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  @Test
  void memoryUsedAfterFreeIsReported() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "void f(int n)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  int *p = (int *)malloc(sizeof(int));", //$NON-NLS-1$
      "  if (p == 0) return;", //$NON-NLS-1$
      "  free(p);", //$NON-NLS-1$
      "  *p = n;", // line 11: p was freed //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("FreedMemoryUsageRule:11"), analyze("FreedMemoryUsageRule", code)); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze("FreedMemoryUsageRule", //$NON-NLS-1$
      code.replace("  free(p);\n  *p = n;", "  *p = n;\n  free(p);"))); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  void releasingMemoryNotAllocatedDynamicallyIsInvalid() throws IOException {
    // with the rule's default parameters from the rule descriptions: free of what malloc returned
    // is valid, free of a local variable's address is not
    String code = String.join("\n", //$NON-NLS-1$
      "void f(int n)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  int a;", //$NON-NLS-1$
      "  int *p = (int *)malloc(sizeof(int));", //$NON-NLS-1$
      "  if (p == 0) return;", //$NON-NLS-1$
      "  *p = n;", //$NON-NLS-1$
      "  a = *p;", //$NON-NLS-1$
      "  free(p);", // line 13 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of(), analyze("InvalidMemoryDeallocation", code)); //$NON-NLS-1$
    assertEquals(List.of("InvalidMemoryDeallocation:13"), analyze("InvalidMemoryDeallocation", //$NON-NLS-1$ //$NON-NLS-2$
      code.replace("  a = *p;", "  a = *p;\n  p = &a;").replace("\n  free(p);", " free(p);"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  @Test
  void dataFromOutsideWrittenToALogIsReportedWhateverItsConstness() throws IOException {
    // puts is a logging function of the rule's default parameters; a string constant is safe
    String code = String.join("\n", //$NON-NLS-1$
      "char *gets(char *s);", //$NON-NLS-1$
      "int puts(const char *s);", //$NON-NLS-1$
      "void f(void)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  char buf[10];", //$NON-NLS-1$
      "  gets(buf);", //$NON-NLS-1$
      "  puts(buf);", // line 12: a char array, not const //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("CppSecurityIncorrectLogInputRule:12"), analyze("CppSecurityIncorrectLogInputRule", code)); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze("CppSecurityIncorrectLogInputRule", code.replace("puts(buf)", "puts(\"done\")"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  @Test
  void formatWithStarWidthAndStarPrecisionOverflowsTheBuffer() throws IOException {
    // the width and the precision each take their own argument: nine digits and the terminator
    String code = String.join("\n", //$NON-NLS-1$
      "int sprintf(char *s, const char *format, ...);", //$NON-NLS-1$
      "void f(void)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  char buf[8];", //$NON-NLS-1$
      "  sprintf(buf, \"%*.*d\", 1, 9, 5);", // line 10 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("IncorrectFormatLimitsRule:10"), analyze("IncorrectFormatLimitsRule", code)); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze("IncorrectFormatLimitsRule", code.replace("buf[8]", "buf[10]"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  @Test
  void formatStringWrittenBeforeItsStartStillOverflowsTheBuffer() throws IOException {
    // the write at index -1 does not change the format, which prints five digits and the terminator
    String code = String.join("\n", //$NON-NLS-1$
      "int sprintf(char *s, const char *format, ...);", //$NON-NLS-1$
      "void f(void)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  char buf[4];", //$NON-NLS-1$
      "  char *fmt = \"%d\";", //$NON-NLS-1$
      "  fmt[-1] = 'x';", //$NON-NLS-1$
      "  sprintf(buf, fmt, 12345);", // line 12 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("IncorrectFormatLimitsRule:12"), analyze("IncorrectFormatLimitsRule", code)); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze("IncorrectFormatLimitsRule", code.replace("buf[4]", "buf[6]"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Analyzes the standard declarations followed by the code with only the rule on, in a fresh data
   * directory, and returns the violations as rule:line.
   */
  private List<String> analyze(String sRule, String code) throws IOException {
    return HostRun.analyze(Files.createTempDirectory(_dir, "run"), STDLIB + code, List.of(sRule)); //$NON-NLS-1$
  }
}
