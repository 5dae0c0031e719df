package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules that know the C library only through the model files (security.xml, io_streams.xml): a
 * source and a sink of the models meet on a path and are named in the message, and the calls that
 * the C library allows between stream input and output are taken as such.
 */
class RuleModelsTest {

  @TempDir
  Path _dir;

  @Test
  void consoleDataReachingACommandOrAnAllocationSizeIsReportedWithItsSource() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "char *gets(char *s);", //$NON-NLS-1$
      "int getchar(void);", //$NON-NLS-1$
      "int system(const char *command);", //$NON-NLS-1$
      "void *malloc(unsigned long size);", //$NON-NLS-1$
      "void f(void)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  char buf[64];", //$NON-NLS-1$
      "  gets(buf);", //$NON-NLS-1$
      "  system(buf);", // line 9 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      "void *g(void)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  int n = getchar();", //$NON-NLS-1$
      "  return malloc(n);", // line 14 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    List<String> command = HostRun.messages(Files.createTempDirectory(_dir, "run"), code, List.of("CppTaintedDataRule")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(1, command.size(), command.toString());
    // the value is named as the engine names the buffer, which is not what this test is about
    assertTrue(command.get(0).matches(
      "CppTaintedDataRule:9: Tainted data \".+\" \\(data read from the console\\) is used in a command to execute"), //$NON-NLS-1$
      command.get(0));
    assertEquals(List.of("CppTaintedDataAllocationRule:14: Tainted data \"n\" (data read from the console) is used in the size of a memory allocation"), //$NON-NLS-1$
      HostRun.messages(Files.createTempDirectory(_dir, "run"), code, List.of("CppTaintedDataAllocationRule"))); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Test
  void environmentDataReachingACommandIsReportedWithItsSourceUnlessItsCategoryIsOff() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "char *getenv(const char *name);", //$NON-NLS-1$
      "int system(const char *command);", //$NON-NLS-1$
      "void f(void)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  system(getenv(\"CMD\"));", // line 5 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    List<String> command = HostRun.messages(Files.createTempDirectory(_dir, "run"), code, List.of("CppTaintedDataRule")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(1, command.size(), command.toString());
    assertTrue(command.get(0).matches(
      "CppTaintedDataRule:5: Tainted data \".+\" \\(data read from the environment\\) is used in a command to execute"), //$NON-NLS-1$
      command.get(0));
    assertEquals(List.of(), HostRun.messages(Files.createTempDirectory(_dir, "run"), code, List.of("CppTaintedDataRule"), //$NON-NLS-1$ //$NON-NLS-2$
      HostRun.properties("CppTaintedDataRule.taintedInputSystem=false"))); //$NON-NLS-1$
  }

  @Test
  void inputAfterFlushAndOutputAfterSeekAreCorrect() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "typedef struct _IO_FILE FILE;", //$NON-NLS-1$
      "unsigned long fread(void *p, unsigned long size, unsigned long n, FILE *stream);", //$NON-NLS-1$
      "unsigned long fwrite(const void *p, unsigned long size, unsigned long n, FILE *stream);", //$NON-NLS-1$
      "int fflush(FILE *stream);", //$NON-NLS-1$
      "int fseek(FILE *stream, long offset, int whence);", //$NON-NLS-1$
      "void f(FILE *stream, char *buf)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  fwrite(buf, 1, 4, stream);", //$NON-NLS-1$
      "  fflush(stream);", //$NON-NLS-1$
      "  fread(buf, 1, 4, stream);", // line 10 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      "void g(FILE *stream, char *buf)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  fread(buf, 1, 4, stream);", //$NON-NLS-1$
      "  fseek(stream, 0, 1);", //$NON-NLS-1$
      "  fwrite(buf, 1, 4, stream);", // line 16 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of(), analyze(code));
    assertEquals(List.of("CppStreamInputOutputRule:10", "CppStreamInputOutputRule:16"), //$NON-NLS-1$ //$NON-NLS-2$
      analyze(code.replace("  fflush(stream);", "").replace("  fseek(stream, 0, 1);", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  @Test
  void networkValueIsReportedWhenAConstantIsConvertedBeforeItsUse() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "typedef unsigned int uint32_t;", //$NON-NLS-1$
      "long recv(int s, void *buf, unsigned long len, int flags);", //$NON-NLS-1$
      "uint32_t ntohl(uint32_t n);", //$NON-NLS-1$
      "int use(uint32_t v);", //$NON-NLS-1$
      "int f(int s)", //$NON-NLS-1$
      "{", //$NON-NLS-1$
      "  uint32_t v;", //$NON-NLS-1$
      "  recv(s, &v, 4, 0);", //$NON-NLS-1$
      "  uint32_t c = ntohl(5);", // a constant, not a received value //$NON-NLS-1$
      "  return use(v) + c;", // line 10: v is not converted //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("CppByteOrderRule:10"), //$NON-NLS-1$
      HostRun.analyze(Files.createTempDirectory(_dir, "run"), code, List.of("CppByteOrderRule"))); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), HostRun.analyze(Files.createTempDirectory(_dir, "run"), //$NON-NLS-1$
      code.replace("  return use(v)", "  v = ntohl(v);\n  return use(v)"), List.of("CppByteOrderRule"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  private List<String> analyze(String code) throws IOException {
    List<String> violations = HostRun.analyze(Files.createTempDirectory(_dir, "run"), code, List.of("CppStreamInputOutputRule")); //$NON-NLS-1$ //$NON-NLS-2$
    violations.sort(null);
    return violations;
  }
}
