/*
 * Builds a fresh path before each test, asserts facts about symbolic integers through that path's
 * simulation state, and reads the resulting bounds and relations back from the state's
 * inequalities graph. Contradictory facts are expected to raise ErroneousFactException at the
 * assertion that completes the conflict. One test installs a proxy language dialect globally to
 * compare a string's element count with its length, and restores the dummy provider afterwards.
 * The last test builds structure types from proxy fields and checks that equating two stack
 * regions places a source field at the matching byte offset inside a nested structure.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellelia.flowanalysis.common.cfg.element.Definition;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.ILanguageDialectProvider;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.PathSimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.ErroneousFactException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ModelType;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The facts the path simulation keeps about symbolic values: bounds and relations in the
 * inequalities graph and "!=" assertions. A contradiction must surface as ErroneousFactException,
 * which is how the engine drops an infeasible path.
 */
class ConstraintSolvingTest {

  /**
   * A primitive int type with a fixed unique key, shared by every value that unknown() and
   * constant() create, so bounds compare values of one type.
   */
  private static final ModelGeneralType INT = new ModelGeneralType("int", null) {
    private static final long serialVersionUID = 1L;
    @Override public boolean isPrimitive() { return true; }
    @Override public String getUniqueKey() { return "t2:type:int"; }
  };

  /**
   * Reset by newPath before each test; state and graph come from the same path, so facts asserted
   * through state are what graph reports.
   */
  private PathSimulationContext context;
  private PathSimulationState state;
  private InequalitiesGraph graph;

  @BeforeEach
  void newPath() {
    // The first path element is never simulated here; it only starts the path.
    FlowPath path = new FlowPath(new Definition(null, null, null, false, false, null));
    context = new PathSimulationContext(path);
    state = path.getSimulationState();
    graph = state.getInequalitiesGraph();
  }

  /**
   * Each call yields a distinct symbol; two calls never share facts.
   */
  private static UnknownValue unknown() {
    UnknownValue value = new UnknownValue();
    value.setType(INT);
    return value;
  }

  private static IntegerConstant constant(int value) {
    return IntegerConstant.get(INT, BigInteger.valueOf(value));
  }

  @Test
  void integerBoundsAreKeptInclusiveAndCrossingThemIsInfeasible() {
    UnknownValue x = unknown();
    state.assertInequality(context, x, constant(5), InequalityOperator.GREATER_THAN);
    state.assertInequality(context, x, constant(10), InequalityOperator.LESS_THAN);
    assertEquals(BigInteger.valueOf(6), graph.getHighestLowerBound(x), "x > 5 is x >= 6");
    assertEquals(BigInteger.valueOf(9), graph.getLowestUpperBound(x), "x < 10 is x <= 9");

    UnknownValue y = unknown();
    state.assertInequality(context, constant(7), y, InequalityOperator.LESS_THAN);
    assertEquals(BigInteger.valueOf(8), graph.getHighestLowerBound(y), "7 < y is turned round to y >= 8");
    assertNull(graph.getLowestUpperBound(y));

    // With x already held to 6..9, x < 3 means x <= 2, below the lower bound 6, so the path is
    // infeasible.
    assertThrows(ErroneousFactException.class,
        () -> state.assertInequality(context, x, constant(3), InequalityOperator.LESS_THAN));
  }

  @Test
  void relationsBetweenUnknownsChainAndAReversedRelationIsInfeasible() {
    UnknownValue x = unknown();
    UnknownValue y = unknown();
    UnknownValue z = unknown();
    // The facts chain: x < y and y <= z together give x < z, which the checks below read back
    // without it being asserted.
    state.assertInequality(context, x, y, InequalityOperator.LESS_THAN);
    state.assertInequality(context, y, z, InequalityOperator.LESS_THAN_OR_EQUAL);

    assertEquals(Boolean.TRUE, graph.checkInequality(InequalityOperator.LESS_THAN, x, z));
    assertEquals(Boolean.TRUE, graph.checkInequality(InequalityOperator.LESS_THAN_OR_EQUAL, x, z), "x < z proves x <= z");
    // FALSE means the relation is disproved, unlike null, which means the graph cannot decide
    // either way.
    assertEquals(Boolean.FALSE, graph.checkInequality(InequalityOperator.GREATER_THAN_OR_EQUAL, x, z));
    assertNull(graph.checkInequality(InequalityOperator.LESS_THAN, x, unknown()), "nothing is known about a new value");

    // z <= x contradicts the derived x < z, so this assertion is the one expected to throw.
    assertThrows(ErroneousFactException.class,
        () -> state.assertInequality(context, z, x, InequalityOperator.LESS_THAN_OR_EQUAL));
  }

  @Test
  void notEqualTightensABoundAndConflictsWithTheValueTheBoundsFix() {
    // x >= 3, x != 4, x != 3: the bound moves to 4 and then, through the earlier x != 4, to 5.
    UnknownValue x = unknown();
    state.assertInequality(context, x, constant(3), InequalityOperator.GREATER_THAN_OR_EQUAL);
    // 4 is above the current lower bound 3, so this is kept as a separate exclusion until the
    // bound reaches it.
    state.assertNotEquality(context, x, constant(4));
    state.assertNotEquality(context, x, constant(3));
    assertEquals(BigInteger.valueOf(5), graph.getHighestLowerBound(x));

    // y != 0, then 0 <= y <= 0 makes y == 0.
    UnknownValue y = unknown();
    // Here the exclusion comes first; the conflict is expected only at the third fact, once both
    // bounds pin y to 0.
    state.assertNotEquality(context, y, constant(0));
    state.assertInequality(context, y, constant(0), InequalityOperator.GREATER_THAN_OR_EQUAL);
    assertThrows(ErroneousFactException.class,
        () -> state.assertInequality(context, y, constant(0), InequalityOperator.LESS_THAN_OR_EQUAL));
  }

  @Test
  void theElementCountOfAnUnknownStringCountsItsTerminatorAsAConstantsDoes() {
    // "ab" has three elements, its terminator included: an unknown string's count is not its length
    ILanguageDialect dialect = (ILanguageDialect) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ILanguageDialect.class}, (proxy, method, args) -> "findPrimitive".equals(method.getName()) ? INT : null);
    // A global setting: the finally block puts back the dummy provider so later tests do not see
    // these proxies.
    FAExtensions.initialize(null, null, null, null, null, (ILanguageDialectProvider) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {ILanguageDialectProvider.class}, (proxy, method, args) -> dialect));
    try {
      UnknownValue s = unknown();
      Value count = UStringsSimulation.getElementsCount(s, context);
      Value length = UStringsSimulation.getStringLength(context, s);
      assertNotEquals(length, count, "the count is the length plus one");
      // The test expects the same instance on a second request for the same value, not just an
      // equal one.
      assertSame(count, UStringsSimulation.getElementsCount(s, context), "asked again, the same count");
    } finally {
      FAExtensions.initialize(null, null, null, null, null, ILanguageDialectProvider.DUMMY);
    }
  }

  /**
   * Its order matches the answers list built in struct: a field proxy maps the called method's
   * name to its index, and any other method gives index -1, so get throws.
   */
  private static final List<String> FIELD_GETTERS = Arrays.asList("getName", "getOffset", "getGeneralType", "getDeclaringType");

  /**
   * The size is cast to int, so sizes above Integer.MAX_VALUE would wrap.
   */
  private static IModelGeneralType sized(String name, long size, ModelType simpleType) {
    return new ModelGeneralType(name, simpleType) {
      private static final long serialVersionUID = 1L;
      @Override public int getSize() { return (int) size; }
    };
  }

  /** A structure whose fields f0, f1, ... of the given types follow each other without padding. */
  private static IModelGeneralType struct(String name, IModelGeneralType... fieldTypes) {
    IModelField[] fields = new IModelField[fieldTypes.length];
    // A one-element holder lets the anonymous ModelType return the general type that is only
    // created at the end of struct, after the fields that refer to the type.
    IModelGeneralType[] general = new IModelGeneralType[1];
    ModelType type = new ModelType(name) {
      private static final long serialVersionUID = 1L;
      @Override public IModelField[] getFields() { return fields; }
      @Override public long getFlags() { return 0; }
      @Override public IModelGeneralType toGeneralType() { return general[0]; }
    };
    // Each field's offset is the sum of the sizes before it; for T, a is at 0, s at 4, and T's
    // size is 4 + 8 = 12.
    long offset = 0;
    for (int i = 0; i < fields.length; i++) {
      List<Object> answers = Arrays.asList("f" + i, offset, fieldTypes[i], type);
      fields[i] = (IModelField) Proxy.newProxyInstance(ConstraintSolvingTest.class.getClassLoader(), new Class<?>[] {IModelField.class},
          (proxy, method, args) -> answers.get(FIELD_GETTERS.indexOf(method.getName())));
      offset += fieldTypes[i].getSize();
    }
    return general[0] = sized(name, offset, type);
  }

  @Test
  void aScalarEquatedInsideANestedStructureAfterTheFirstFieldIsPlacedInIt() {
    // struct S { int x; int y; }; struct T { int a; struct S s; }: byte 8 of a T is s.y
    IModelGeneralType int4 = sized("int", 4, null);
    IModelGeneralType s = struct("S", int4, int4);
    IModelGeneralType t = struct("T", int4, s);
    // U's third int sits at 4 + 4 = 8, the same byte as s.y inside T, which is s at 4 plus y at 4.
    IModelGeneralType u = struct("U", int4, int4, int4);
    StructureRegion target = (StructureRegion) USimulationState.createRegionOnStack(state, t);
    StructureRegion source = (StructureRegion) USimulationState.createRegionOnStack(state, u);
    // Taken before the equate, so assertSame below checks that this very region object ends up
    // inside the target.
    Region sourceThird = state.getFieldRegion(source, u.getSimpleType().getFields()[2]);
    UnknownValue targetReference = new UnknownValue();
    UnknownValue sourceReference = new UnknownValue();
    state.initializeReference(context, targetReference, target, false);
    state.initializeReference(context, sourceReference, source, false);

    // Equating the two references is expected to carry the source's field regions into the target
    // by byte offset, down into the nested S.
    USimulationStateMerging.setEquals(targetReference, sourceReference, context);

    StructureRegion nested = (StructureRegion) state.getFieldRegion(target, t.getSimpleType().getFields()[1]);
    assertSame(sourceThird, nested.getFieldRegion(s.getSimpleType().getFields()[1]));
  }
}
