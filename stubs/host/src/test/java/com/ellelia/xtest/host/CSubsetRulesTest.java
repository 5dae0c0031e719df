package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * C rules that need negative constants, file-scope variables, functions passed by name and
 * no-return functions from the front-end, as a compiler writes them: each reports its fault at
 * the line it happens and nothing once the fault is mended.
 */
class CSubsetRulesTest {

  @TempDir
  Path _dir;

  @Test
  void charComparedWithEofAfterNarrowing() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "int getchar(void);", //$NON-NLS-1$
      "int putchar(int c);", //$NON-NLS-1$
      "void copy(void) {", //$NON-NLS-1$
      "  char c = getchar();", //$NON-NLS-1$
      "  while (c != -1) {", // line 5: the int result was narrowed to char //$NON-NLS-1$
      "    putchar(c);", //$NON-NLS-1$
      "    c = getchar();", //$NON-NLS-1$
      "  }", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("CppEofCompRule:5"), analyze(code, "CppEofCompRule")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze(code.replace("char c", "int c"), "CppEofCompRule")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  @Test
  void signalHandlerPassedByNameWritesASharedGlobal() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "typedef int sig_atomic_t;", //$NON-NLS-1$
      "void (*signal(int sig, void (*func)(int)))(int);", //$NON-NLS-1$
      "int received;", //$NON-NLS-1$
      "void handler(int sig) {", //$NON-NLS-1$
      "  received = sig;", // line 5 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      "int main(void) {", //$NON-NLS-1$
      "  signal(2, handler);", //$NON-NLS-1$
      "  return received;", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("CppSignalHandlerRule:5"), analyze(code, "CppSignalHandlerRule")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze(code.replace("int received;", "volatile sig_atomic_t received;"), //$NON-NLS-1$ //$NON-NLS-2$
      "CppSignalHandlerRule")); //$NON-NLS-1$
  }

  @Test
  void threadsWriteASharedGlobalWithoutALock() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "typedef unsigned long pthread_t;", //$NON-NLS-1$
      "struct pthread_attr;", //$NON-NLS-1$
      "int pthread_create(pthread_t *thread, const struct pthread_attr *attr, void *(*start)(void *), void *arg);", //$NON-NLS-1$
      "int pthread_join(pthread_t thread, void **result);", //$NON-NLS-1$
      "struct pthread_mutex;", //$NON-NLS-1$
      "int pthread_mutex_lock(struct pthread_mutex *m);", //$NON-NLS-1$
      "int pthread_mutex_unlock(struct pthread_mutex *m);", //$NON-NLS-1$
      "struct pthread_mutex *lock;", //$NON-NLS-1$
      "int counter;", //$NON-NLS-1$
      "void *worker(void *arg) {", //$NON-NLS-1$
      "  counter = counter + 1;", // line 11 //$NON-NLS-1$
      "  return 0;", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      "int main(void) {", //$NON-NLS-1$
      "  pthread_t t1;", //$NON-NLS-1$
      "  pthread_t t2;", //$NON-NLS-1$
      "  pthread_create(&t1, 0, worker, 0);", //$NON-NLS-1$
      "  pthread_create(&t2, 0, worker, 0);", //$NON-NLS-1$
      "  pthread_join(t1, 0);", //$NON-NLS-1$
      "  pthread_join(t2, 0);", //$NON-NLS-1$
      "  return 0;", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("CppThreadDataRaceRule:11"), analyze(code, "CppThreadDataRaceRule")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze(code.replace("  counter = counter + 1;", //$NON-NLS-1$
      "  pthread_mutex_lock(lock);\n  counter = counter + 1;\n  pthread_mutex_unlock(lock);"), //$NON-NLS-1$
      "CppThreadDataRaceRule")); //$NON-NLS-1$
  }

  @Test
  void localPassedToAThreadOutlivedWhileAnArrayInScopePointsToItself() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "typedef unsigned long thrd_t;", //$NON-NLS-1$
      "int thrd_create(thrd_t *thr, int (*func)(void *), void *arg);", //$NON-NLS-1$
      "int thrd_join(thrd_t thr, int *res);", //$NON-NLS-1$
      "int worker(void *arg) {", //$NON-NLS-1$
      "  return 0;", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      "void f(void) {", //$NON-NLS-1$
      "  thrd_t t;", //$NON-NLS-1$
      "  void *a[1];", //$NON-NLS-1$
      "  int x = 0;", //$NON-NLS-1$
      "  a[0] = (void *)a;", //$NON-NLS-1$
      "  thrd_create(&t, worker, &x);", //$NON-NLS-1$
      "}", // line 13: x ends while the thread may still use it //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("CppArgumentLiftimeRule:13"), analyze(code, "CppArgumentLiftimeRule")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze(code.replace("&x);", "&x);\n  thrd_join(t, 0);"), //$NON-NLS-1$ //$NON-NLS-2$
      "CppArgumentLiftimeRule")); //$NON-NLS-1$
  }

  @Test
  void noReturnFunctionsAreDeclaredSo() throws IOException {
    // the header names C11, where _Noreturn is declared
    String code = String.join("\n", //$NON-NLS-1$
      "_Noreturn void exit(int status);", //$NON-NLS-1$
      "void die(int code) {", // line 2: never returns, not declared so //$NON-NLS-1$
      "  exit(code);", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      "_Noreturn void fail(int code) {", // line 5: declared so, returns when code <= 0 //$NON-NLS-1$
      "  if (code > 0) {", //$NON-NLS-1$
      "    exit(code);", //$NON-NLS-1$
      "  }", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    assertEquals(List.of("DeclareNoReturnRule:2", "NoReturnRule:5"), //$NON-NLS-1$ //$NON-NLS-2$
      analyze(code, "DeclareNoReturnRule", "NoReturnRule").stream().sorted().toList()); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(List.of(), analyze(code.replace("void die", "_Noreturn void die") //$NON-NLS-1$ //$NON-NLS-2$
      .replace("  }\n}", "  }\n  exit(1);\n}"), "DeclareNoReturnRule", "NoReturnRule")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }

  /**
   * Analyzes the code with only the given rules on, in a fresh data directory, and returns the
   * violations as rule:line.
   */
  private List<String> analyze(String code, String... asRules) throws IOException {
    return HostRun.analyze(Files.createTempDirectory(_dir, "run"), code, List.of(asRules)); //$NON-NLS-1$
  }
}
