/*
 * Checks that XML language models become per-aspect method matchers. read() turns each model
 * string into its own UTF-8 stream and passes them all to UModels.readModelDefinitions with a
 * ModelersBuilder that has a terminator interpreter, a null-returner interpreter and a groups
 * matcher. Each test then gets the TERMINATOR_MODEL or RETURN_NULL_MODEL matcher from the builder.
 * It asks that matcher about ModelMethod instances that function() builds in the shape of C
 * functions or C++ member functions. NULL_RETURN is the fragment that, per these tests, puts a
 * method under the null-returner aspect instead of the terminator one.
 */
package com.ellelia.flowanalysis.common.language.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.UModelMatching;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.NullReturnerModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleMethodInterpreter;
import com.ellelia.flowanalysis.common.util.matchers.CompositeApiMatcher;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.TrueMatcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Language models read from XML (ModelXmlReader through UModels/ModelersBuilder) and the method
 * matchers built from them, asked about C/C++ functions as the analyzer asks.
 */
class ModelXmlReaderTest {

  /**
   * Marks a method's returned value as possibly null; methods carrying it are matched by
   * nullReturners() and not by terminators().
   */
  private static final String NULL_RETURN = "<ReturnedValue><Attributes><null/></Attributes></ReturnedValue>";

  private static InputStream xml(String sXml) {
    return new ByteArrayInputStream(sXml.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Each document gets its own stream, so a broken document can be checked not to keep later ones
   * from being read. The groups matcher decides which Group elements are read.
   */
  private static IModelersBuilder<IModelDescriptor> read(ISimpleMatcher<?> groups, String... models) {
    InputStream[] streams = new InputStream[models.length];
    for (int i = 0; i < models.length; i++) {
      streams[i] = xml(models[i]);
    }
    // Only these two interpreters are given, and the tests query only their two aspects,
    // terminator and null return.
    ModelersBuilder<IModelDescriptor> builder = new ModelersBuilder<>(new IModelInterpreter[] {
        SimpleMethodInterpreter.TERMINATOR_MODEL_INTERPRETER, new NullReturnerModelInterpreter()}, groups);
    UModels.readModelDefinitions(builder, streams);
    return builder;
  }

  /**
   * Uses TrueMatcher as the groups matcher, for documents that have no Group elements to decide
   * on.
   */
  private static IModelersBuilder<IModelDescriptor> read(String... models) {
    return read(TrueMatcher.INSTANCE, models);
  }

  /** A C function, or a C++ member function when declaringType is given. */
  private static IModelMethod function(String declaringType, String name, String... parameterTypes) {
    // The parameter count is the number of types given, so function(null, "exit", "int") is a
    // one-parameter exit that fits a Parameters count="1" entry; the two boolean flags stay false.
    ModelMethod method = new ModelMethod(name, parameterTypes.length, false, false, parameterTypes, name + "()");
    // A null type leaves a free C function; C++ types are passed fully qualified, e.g.
    // "std::vector", because matching uses the namespaced class name.
    if (declaringType != null) {
      method.setDeclaringType(new ModelType(declaringType));
    }
    return method;
  }

  private static AbstractMethodMatcher<IModelDescriptor> terminators(IModelersBuilder<IModelDescriptor> builder) {
    return builder.getModeler(ModelAspectId.TERMINATOR_MODEL);
  }

  private static AbstractMethodMatcher<IModelDescriptor> nullReturners(IModelersBuilder<IModelDescriptor> builder) {
    return builder.getModeler(ModelAspectId.RETURN_NULL_MODEL);
  }

  @Test
  void globalFunctionsAreMatchedByNameAndParameterCountPerAspect() {
    // Names starting with "regex:" are patterns over the whole name. "_+Exit" needs at least one
    // underscore, so "__Exit" matches and "Exit" does not. "exit_" fails, so a plain name is not
    // matched as a prefix either.
    IModelersBuilder<IModelDescriptor> builder = read("<Model><Namespace name=\"\"><Methods>"
        + "<Method name=\"exit\" semantics=\"terminator\"><Parameters count=\"1\"/></Method>"
        + "<Method name=\"malloc\"><Parameters count=\"1\"/>" + NULL_RETURN + "</Method>"
        + "<Method name=\"regex:(abort|terminate)\" semantics=\"terminator\"><Parameters count=\"0\"/></Method>"
        + "<Method name=\"regex:_+Exit\" semantics=\"terminator\"><Parameters count=\"1\"/></Method>"
        + "</Methods></Namespace></Model>");

    AbstractMethodMatcher<IModelDescriptor> terminators = terminators(builder);
    assertTrue(terminators.match(function(null, "exit", "int")));
    assertTrue(terminators.match(function(null, "abort")));
    assertTrue(terminators.match(function(null, "terminate")));
    assertTrue(terminators.match(function(null, "__Exit", "int")));
    assertFalse(terminators.match(function(null, "Exit", "int")));
    assertFalse(terminators.match(function(null, "exit", "int", "int")), "other parameter count");
    assertFalse(terminators.match(function(null, "exit_", "int")));
    // malloc is modelled only with a null return, so the terminator matcher must not report it.
    assertFalse(terminators.match(function(null, "malloc", "size_t")), "modelled, but for another aspect");

    AbstractMethodMatcher<IModelDescriptor> nullReturners = nullReturners(builder);
    assertTrue(nullReturners.match(function(null, "malloc", "size_t")));
    // The object associated with a match is the descriptor read for it, here tagged with the
    // null-return aspect.
    assertEquals(ModelAspectId.RETURN_NULL_MODEL,
        nullReturners.getAssociatedObject(function(null, "malloc", "size_t")).getModelAspectId());
    assertFalse(nullReturners.match(function(null, "exit", "int")));
  }

  @Test
  void classMethodsMatchOnlyInTheirNamespacedClassAndInheritReusesLabelledMethods() {
    // The Methods label "accessors" lets basic_string take vector's data() through Inherit, so
    // both classes match while std::list does not.
    IModelersBuilder<IModelDescriptor> builder = read("<Model><Namespace name=\"std\">"
        + "<Class name=\"vector\"><Methods label=\"accessors\">"
        + "<Method name=\"data\"><Parameters count=\"0\"/>" + NULL_RETURN + "</Method>"
        + "</Methods></Class>"
        + "<Class name=\"basic_string\"><Inherit label=\"accessors\"/></Class>"
        + "</Namespace></Model>");

    AbstractMethodMatcher<IModelDescriptor> nullReturners = nullReturners(builder);
    assertTrue(nullReturners.match(function("std::vector", "data")));
    assertTrue(nullReturners.match(function("std::basic_string", "data")));
    assertFalse(nullReturners.match(function("std::list", "data")));
    // A bare "vector" without its namespace must not match a method modelled under Namespace
    // "std".
    assertFalse(nullReturners.match(function("vector", "data")), "namespace is part of the class name");
    assertFalse(nullReturners.match(function(null, "data")));
  }

  @Test
  void groupsAreReadAsTheGroupsMatcherDecidesAndPassTheirAttributesToTheirMethods() {
    // The composite matcher decides only the groups it names. Per the assertions, posix is read
    // and win32 is dropped, while groups it does not name fall back to their Desc.
    ISimpleMatcher<Object> groups = new CompositeApiMatcher<>(UModelMatching.createSimpleMatcher("posix"),
        UModelMatching.createSimpleMatcher("win32"));
    IModelersBuilder<IModelDescriptor> builder = read(groups, "<Model>"
        + group("posix", "", "pthread_exit")
        + group("win32", "", "ExitThread")
        + group("extra", " defaultActive=\"false\"", "quick_exit")
        + group("misc", "", "abort")
        + "</Model>");

    AbstractMethodMatcher<IModelDescriptor> terminators = terminators(builder);
    assertTrue(terminators.match(function(null, "pthread_exit", "void*")), "turned on");
    assertFalse(terminators.match(function(null, "ExitThread", "DWORD")), "turned off");
    assertFalse(terminators.match(function(null, "quick_exit", "int")), "undecided, inactive by default");
    // abort is passed one argument because group() always declares a single parameter.
    assertTrue(terminators.match(function(null, "abort", "int")), "undecided");
  }

  /** A group whose Desc makes each of its methods a terminator. */
  private static String group(String sGroupId, String sExtraDescAttributes, String sFunction) {
    // The semantics attribute sits on the group's Desc, not on the Method, so the method becomes a
    // terminator only through its group.
    return "<Group><Desc groupId=\"" + sGroupId + "\" semantics=\"terminator\"" + sExtraDescAttributes + "/>"
        + "<Namespace name=\"\"><Methods><Method name=\"" + sFunction + "\"><Parameters count=\"1\"/></Method>"
        + "</Methods></Namespace></Group>";
  }

  @Test
  void faultyEntriesAndDocumentsAreSkippedWithoutLosingTheRest() {
    // The first document is cut off mid-tag and the second must still be read. In it, "twice"
    // declares null twice and is rejected as a redefinition, leaving fopen as the one defined
    // method.
    IModelersBuilder<IModelDescriptor> builder = read(
        "<Model><Namespace name=\"\"><Methods><Method name=\"broken\"",
        "<Model><Namespace name=\"\"><Methods>"
            + "<Method name=\"twice\"><Parameters count=\"0\"/>"
            + "<ReturnedValue><Attributes><null/><null/></Attributes></ReturnedValue></Method>"
            + "<Method name=\"fopen\"><Parameters count=\"2\"/>" + NULL_RETURN + "</Method>"
            + "</Methods></Namespace></Model>");

    AbstractMethodMatcher<IModelDescriptor> nullReturners = nullReturners(builder);
    assertTrue(nullReturners.match(function(null, "fopen", "const char*", "const char*")));
    assertFalse(nullReturners.match(function(null, "twice")), "redefined model is rejected");
    assertEquals(1, builder.getDefinedModelMethods().length);
  }

  @Test
  void inheritOfAnUnknownLabelStopsReading() {
    // Unlike faulty entries, an Inherit naming a label never defined aborts reading with an
    // exception.
    assertThrows(ParasoftRuntimeException.class, () -> read("<Model><Namespace name=\"\">"
        + "<Class name=\"Derived\"><Inherit label=\"nowhere\"/></Class></Namespace></Model>"));
  }
}
