/*
 * Decides whether a symbolic value is still needed by the current path state. A value is used when
 * a region holds it, when it is an array length or a collection size, or when a loop-dependency
 * fact mentions it. It is also used when a fact links it to enough used values and it additionally
 * has a reference target, a used inequality neighbour, or another fact using it as an operand. The
 * check recurses through facts and inequality-graph edges, memoizing results in a map created per
 * top-level call.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.graph.ConstantVertexValue;
import com.ellelia.flowanalysis.common.core.graph.IEdge;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraphVertexValue;
import com.ellelia.flowanalysis.common.core.graph.UnknownValueVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Checks whether a value is still used: held by a region or connected through
 * facts to other used values.
 */
public class ValueUsageDetector {

  private final ISimulationContext _context;

  public ValueUsageDetector(ISimulationContext context) {
    _context = context;
  }

  public final boolean isUsed(Value value) {
    // Each top-level call starts a fresh memo map, so results are never shared between calls.
    return isUsed(value, new IdentityHashMap());
  }

  /**
   * Overridable source of the regions holding the value; any non-empty result makes the value
   * used.
   */
  protected Set<Region> getRegionsWhichUseValue(Value value) {
    return getSimulationState().getRegionValueMap().getKeys(value);
  }

  private boolean isUsed(Value value, final Map<Value, Boolean> result) {
    Boolean res = result.get(value);
    if (res == null) {
      // Marked unused before recursing, so a cycle leading back to this value reads false instead
      // of recursing forever; the real result then overwrites it.
      result.put(value, Boolean.FALSE); // Cycle
      res = isUsed0(value, result);
      result.put(value, res);
    }

    return res.booleanValue();
  }

  private PathSimulationState getSimulationState() {
    return _context.getSimulationState();
  }

  private boolean isUsed0(Value value, final Map<Value, Boolean> visited) {

    Set<Region> rs = getRegionsWhichUseValue(value);
    if (!rs.isEmpty()) {
      return true;
    }

    if (!(value instanceof UnknownValue)) {
      return false;
    }

    PathSimulationState ps = getSimulationState();

    Collection<IFact> facts = ps.getFacts((UnknownValue) value);
    for (IFact fact : facts) {
      // Single-element arrays let the anonymous visitor below increment the counters.
      final int[] usedValuesCount = new int[] { 0 };
      final int[] allValuesCount = new int[] { 0 };
      if (fact instanceof ArrayRegion) {
        ArrayRegion ar = (ArrayRegion) fact;
        for (Value len : ar.getLengths()) {
          if (value.equals(len)) {
            return true;
          }
        }
      } else {
        // A not-equal assertion alone never keeps a value in use.
        if (fact instanceof NotEqualAssertion) {
          continue;
        }
        if (fact instanceof UnknownDependencyInLoop) {
          return true;
        }
        fact.visitValues(new IUnknownValueVisitor() {

          @Override
          public void visitUnknownValue(UnknownValue factValue) {
            if (isUsed(factValue, visited)) {
              usedValuesCount[0]++;
            }
            allValuesCount[0]++;
          }
        });

        // Needs at least two used unknowns, or one used unknown in a fact with at most two
        // unknowns. For example, with 3 unknowns and only 1 used, the fact is skipped.
        if ((usedValuesCount[0] > 1) || (usedValuesCount[0] > 0 && allValuesCount[0] <= 2)) {
          if (ps.getReferenceTarget(value) != null ||
            haveUsedInequality(
              (UnknownValue) value, visited, allValuesCount[0] - 1 == usedValuesCount[0]) ||
            isOperandOfFact((UnknownValue) value, ps, fact)) {
            return true;
          }
        }
      }
    }

    if (ps.getCollectionRegionSizeValueMap().containsValue(value)) {
      return true;
    }

    return false;
  }

  /**
   * Any other fact on the value makes it an operand, except a dependency in which the value is the
   * left-hand side.
   */
  private boolean isOperandOfFact(
    UnknownValue value, SimulationState simulationState, IFact factToIgnore) {

    for (IFact fact : simulationState.getFacts(value)) {
      if (!fact.equals(factToIgnore)) {
        if (fact instanceof AbstractDependency) {
          if (!value.equals(((AbstractDependency) fact).getLeftHandSide())) {
            return true;
          }
        } else {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * A value with no vertex in the inequalities DAG has no inequalities; otherwise every
   * predecessor and successor vertex is checked.
   */
  private boolean haveUsedInequality(
    UnknownValue value, Map<Value, Boolean> visited, boolean checkConstants) {
    Vertex<InequalitiesGraphVertexValue> v = getSimulationState().getInequalitiesGraph().getDag()
      .getVertex(new UnknownValueVertexValue(value));
    if (v == null) {
      return false;
    }

    for (IEdge<InequalitiesGraphVertexValue> e : v.incoming()) {
      Vertex<InequalitiesGraphVertexValue> a = e.source();
      if (isInequalityVertexUsed(a, visited, checkConstants)) {
        return true;
      }
    }
    for (IEdge<InequalitiesGraphVertexValue> e : v.outgoing()) {
      Vertex<InequalitiesGraphVertexValue> a = e.target();
      if (isInequalityVertexUsed(a, visited, checkConstants)) {
        return true;
      }
    }

    return false;
  }

  private boolean isInequalityVertexUsed(
    Vertex<InequalitiesGraphVertexValue> a, Map<Value, Boolean> visited, boolean checkConstants) {
    InequalitiesGraphVertexValue iv = a.value();
    // A constant vertex counts only when checkConstants is set; an unknown vertex counts when its
    // value is used, sharing the same memo map.
    return (checkConstants && iv instanceof ConstantVertexValue) ||
      (iv instanceof UnknownValueVertexValue &&
        isUsed(((UnknownValueVertexValue) iv).getUnknownValue(), visited));
  }
}
