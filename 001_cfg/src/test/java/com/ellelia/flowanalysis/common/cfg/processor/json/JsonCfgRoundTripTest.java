/*
 * Checks that a method graph survives being written to JSON and read back. buildSign builds a
 * small C function with CfgBuilder, write serializes one or more graphs with JsonCfgWriter into a
 * string, and JsonCfgReadProcessor parses that string, after which readMethodCfgArray("cfgs")
 * returns the graphs in order. shape turns a graph into element class names with successor
 * indices, so a built graph and a read graph can be compared without relying on object identity.
 * The tests cover the builder's own linking, a full round trip, two graphs in one document and a
 * truncated document.
 */
package com.ellelia.flowanalysis.common.cfg.processor.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.RWCfg;
import com.ellelia.flowanalysis.common.cfg.building.CfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.UCfgBuilder;
import com.ellelia.flowanalysis.common.cfg.building.factory.CfgBuilderFactory;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.FakeMethod;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.ModelGeneralType;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.json.JSONException;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Graphs built by CfgBuilder, stored by JsonCfgWriter (with the LanguageElementProcessor that
 * stores the models) and read back by JsonCfgReadProcessor, the way the CFG repository does it.
 */
class JsonCfgRoundTripTest {

  /**
   * JUnit supplies a fresh directory for each test; write puts the input file in it, and one test
   * places a source location under a subdirectory whose name contains '#'.
   */
  @TempDir
  File tempDir;

  /** Minimal serializable C "int" type. */
  static final class IntType extends ModelGeneralType {
    IntType() { super("int", null); }
    @Override public boolean isPrimitive() { return true; }
    /**
     * Constant key, so each IntType instance reports the same identity.
     */
    @Override public String getUniqueKey() { return "t1:type:int"; }
    @Override public void processElement(ILanguageElementProcessor p) { p.processString("name", getName()); }
  }

  /** Minimal serializable C function. */
  static final class Function extends FakeMethod {
    Function(String name) { super(name, false, false, name + "(int)"); }
    @Override public String getUniqueKey() { return "t1:function:" + getName(); }
    @Override public void processElement(ILanguageElementProcessor p) { p.processString("name", getName()); }
  }

  /**
   * One shared instance is the parameter type and the type of every constant, in every graph the
   * tests build.
   */
  private static final IntType INT = new IntType();

  /** {@code int name(int x) { if (x) return 1; return 0; }}, the first return located in returnLoc. */
  private static IMethodCfg buildSign(String name, SourceLocation returnLoc) throws Exception {
    Function function = new Function(name);
    // Declares exactly one parameter, x of type int; builder.getParameters()[0] below is that
    // parameter.
    MethodParameterScope scope = new MethodParameterScope(function,
        new MethodParameterScope.MethodParametersFactory(new IModelGeneralType[] {INT}, new String[] {"x"}));
    CfgBuilder builder = CfgBuilderFactory.INSTANCE.create(function, null, null, scope);
    // The then branch is a one-element graph holding the return of 1; returnLoc is null in every
    // test except the round trip.
    IRWCfg thenCfg = builder.createOneElementGraph(
        builder.createReturnStatement(returnLoc, IntegerConstant.get(INT, BigInteger.ONE)));
    IRWCfg body = new RWCfg(builder);
    // The else graph is null, so no else branch is built and the false edge has to reach the next
    // appended statement, as the first test asserts.
    body.append(UCfgBuilder.createIfStatement(builder.getParameters()[0], thenCfg, null, builder, null));
    body.append(builder.createReturnStatement(null, IntegerConstant.get(INT, BigInteger.ZERO)));
    // Language "C" and version 99 are checked again after reading.
    return builder.getResult("C", 99, body);
  }

  /** Element kinds with the indices of their successors, e.g. "ROIfStatement->3,2". */
  private static List<String> shape(IMethodCfg cfg) {
    // A list is used so that indexOf gives each successor's position; a successor missing from the
    // array would show as -1.
    List<IControlFlowElement> elements = Arrays.asList(cfg.getElements());
    List<String> result = new ArrayList<>();
    for (IControlFlowElement element : elements) {
      // Each index is followed by a comma, so the if with successors 3 and 2 becomes
      // "ROIfStatement->3,2," and an element without successors becomes "ROReturnStatement->".
      StringBuilder sb = new StringBuilder(element.getClass().getSimpleName()).append("->");
      for (IControlFlowElement next : element.getPossibleNextFlowElements()) {
        sb.append(elements.indexOf(next)).append(',');
      }
      result.add(sb.toString());
    }
    return result;
  }

  private String write(IMethodCfg... cfgs) {
    File source = new File(tempDir, "sign.c");
    IFileTestableInput input = new IFileTestableInput() {
      @Override public File getFileLocation() { return source; }
      @Override public String getEncoding() { return null; }
      @Override public String getName() { return source.getName(); }
    };
    StringWriter graphs = new StringWriter();
    // The models are written to their own StringWriter, which is not returned; only the graph JSON
    // collected in graphs is returned.
    new JsonCfgWriter(new LanguageElementProcessor(new StringWriter())).writeCfgs(cfgs, input, graphs);
    return graphs.toString();
  }

  private static BigInteger returned(IControlFlowElement returnStatement) {
    // Casts assume a return statement whose value is an IntegerConstant; any other element fails
    // the test with a ClassCastException.
    return ((IntegerConstant)((IReturnStatement)returnStatement).getReturnedValue()).getValue();
  }

  @Test
  void builderLinksIfWithoutElseToTheNextStatement() throws Exception {
    IMethodCfg cfg = buildSign("sign", null);

    // scope start, if, return 0 (else edge: the no-op of the missing else is removed), return 1, scope end
    assertEquals(Arrays.asList("ROScopeStart->1,", "ROIfStatement->3,2,", "ROReturnStatement->",
        "ROReturnStatement->", "ROScopeEnd->"), shape(cfg));
    // Index 1 is the if, as the shape above shows.
    IIfStatement ifStatement = (IIfStatement)cfg.getCfe(1);
    assertEquals(BigInteger.ONE, returned(ifStatement.getThenFlowElement()));
    assertEquals(BigInteger.ZERO, returned(ifStatement.getElseFlowElement()));
    // Three terminals, matching the three elements whose shape shows no successors: both returns
    // and the scope end.
    assertEquals(3, cfg.getTerminals().length);
  }

  @Test
  void writtenGraphReadsBackWithSameStructureAndValues() throws Exception {
    File dirWithHash = new File(tempDir, "src#1");
    // The read location must give back these four numbers, 3, 5, 3 and 14, and carry no encoding.
    SourceLocation location = new SourceLocation(new File(dirWithHash, "sign.c"), null, 3, 5, 3, 14);
    IMethodCfg original = buildSign("sign", location);

    // "cfgs" names the top-level array in the written JSON, the same key used in the malformed
    // input below.
    IMethodCfg[] read = new JsonCfgReadProcessor(write(original)).readMethodCfgArray("cfgs");

    assertEquals(1, read.length);
    IMethodCfg cfg = read[0];
    assertEquals(shape(original), shape(cfg));
    assertEquals("C", cfg.getLanguage());
    assertEquals(99, cfg.getLanguageVersion());
    // The read graph must point at the very same method object, not an equal copy.
    assertSame(original.getMethod(), cfg.getMethod(), "method model is resolved from the stored models");
    assertEquals(original.getTerminals().length, cfg.getTerminals().length);

    IIfStatement ifStatement = (IIfStatement)cfg.getCfe(1);
    // the condition is written once in the parameter scope and referenced by id from the if
    assertSame(cfg.getParameterScope().getParameters()[0], ifStatement.getControlValue());
    assertEquals("x", ((Parameter)cfg.getParameterScope().getParameters()[0]).getName());
    assertEquals(BigInteger.ONE, returned(ifStatement.getThenFlowElement()));
    // zero is left out of the JSON and must come back as zero
    assertEquals(BigInteger.ZERO, returned(ifStatement.getElseFlowElement()));
    // previous links are not stored; they are rebuilt from the next links
    assertArrayEquals(new IControlFlowElement[] {ifStatement},
        ifStatement.getThenFlowElement().getPreviousFlowElements());

    SourceLocation readLocation = ifStatement.getThenFlowElement().getSourceLocation();
    // Both sides are made absolute, so a relative and an absolute form of the same path still
    // compare equal.
    assertEquals(location.getFile().getAbsoluteFile(), readLocation.getFile().getAbsoluteFile());
    assertEquals(Arrays.asList(3, 5, 3, 14), Arrays.asList(readLocation.getStartLine(),
        readLocation.getStartLineOffset(), readLocation.getEndLine(), readLocation.getEndLineOffset()));
    assertNull(readLocation.getEncoding());
  }

  @Test
  void graphsSharingExpressionsAreReadIndependently() throws Exception {
    // IntegerConstant.get shares instances, so both graphs hold the same constant objects; the
    // writer's ids must restart per graph, as the reader's do.
    IMethodCfg first = buildSign("first", null);
    // Both graphs are built the same way and differ only in the function name.
    IMethodCfg second = buildSign("second", null);

    IMethodCfg[] read = new JsonCfgReadProcessor(write(first, second)).readMethodCfgArray("cfgs");

    assertEquals(2, read.length);
    for (IMethodCfg cfg : read) {
      // Each read graph is compared with the first built graph, whose shape is the same as the
      // second's.
      assertEquals(shape(first), shape(cfg));
      IIfStatement ifStatement = (IIfStatement)cfg.getCfe(1);
      assertSame(cfg.getParameterScope().getParameters()[0], ifStatement.getControlValue());
      assertEquals(BigInteger.ONE, returned(ifStatement.getThenFlowElement()));
      assertEquals(BigInteger.ZERO, returned(ifStatement.getElseFlowElement()));
    }
    // The read array keeps the order in which the graphs were written.
    assertEquals("second", read[1].getMethod().getName());
  }

  @Test
  void malformedGraphJsonIsRejected() {
    // The JSON is cut off mid-value, and the constructor itself must throw before any array is
    // read.
    assertThrows(JSONException.class, () -> new JsonCfgReadProcessor("{\"cfgs\": [ {\"lang\": "));
  }
}
