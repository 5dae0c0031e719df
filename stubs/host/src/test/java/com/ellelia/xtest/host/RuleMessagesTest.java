package com.ellelia.xtest.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The messages that rules report: each bundle text fits the pattern index that its enforcer picks
 * and the arguments it passes, in their order.
 */
class RuleMessagesTest {

  @TempDir
  Path _dir;

  @Test
  void messagesNameWhatTheEnforcersPass() throws IOException {
    String code = String.join("\n", //$NON-NLS-1$
      "typedef unsigned long pthread_t;", //$NON-NLS-1$
      "void *malloc(int size);", //$NON-NLS-1$
      "void srand(unsigned int seed);", //$NON-NLS-1$
      "int rand(void);", //$NON-NLS-1$
      "int pthread_join(pthread_t t, void **r);", //$NON-NLS-1$
      "int pthread_detach(pthread_t t);", //$NON-NLS-1$
      "void *allocate(void) {", //$NON-NLS-1$
      "  return malloc(-5);", // line 8 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      "int last(void) {", //$NON-NLS-1$
      "  int arr[10];", //$NON-NLS-1$
      "  int *p = arr;", //$NON-NLS-1$
      "  int *q = p + 15;", // line 13 //$NON-NLS-1$
      "  return *q;", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      "int roll(void) {", //$NON-NLS-1$
      "  srand(12345);", // line 17 //$NON-NLS-1$
      "  return rand();", //$NON-NLS-1$
      "}", //$NON-NLS-1$
      "int draw(void) {", //$NON-NLS-1$
      "  return rand();", // line 21 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      "void finish(pthread_t t) {", //$NON-NLS-1$
      "  pthread_join(t, 0);", //$NON-NLS-1$
      "  pthread_detach(t);", // line 25 //$NON-NLS-1$
      "}", //$NON-NLS-1$
      ""); //$NON-NLS-1$
    List<String> messages = HostRun.messages(_dir, code, List.of("CppNegativeParamRule", //$NON-NLS-1$
      "CppPointerArrayArithmeticRule", "SecuritySeedPseudorandGeneratorRule", "CppDoNotJoinOrDetachThreadRule")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    messages.sort(null);
    assertEquals(List.of(
      "CppDoNotJoinOrDetachThreadRule:25: Thread t is detached after it was already joined", //$NON-NLS-1$
      "CppNegativeParamRule:8: Negative argument -5 is passed to malloc, which does not accept negative values", //$NON-NLS-1$
      "CppPointerArrayArithmeticRule:13: Pointer \"q\" moved 6 element(s) beyond the end of the array of size 10", //$NON-NLS-1$
      "SecuritySeedPseudorandGeneratorRule:17: Pseudorandom generator is seeded by srand with the predictable value 12345", //$NON-NLS-1$
      "SecuritySeedPseudorandGeneratorRule:21: Pseudorandom generator rand is used without being seeded by srand"), //$NON-NLS-1$
      messages);
  }
}
