/*
 * Base visitor for SimulationStateTraverser: each drop callback does nothing, visit lets a region
 * through only once, and dropBetweenFactValues gives the default filter for fact links. Subclasses
 * override the callbacks to collect data and keep the navigation rules.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract visitor which defines the navigation algorithm.
 */
public abstract class SimulationStateTraverserVisitor implements ISimulationStateTraverserVisitor {

  /**
   * Grows for as long as the visitor lives; it is emptied only by initialize.
   */
  private final Set<Region> _visitedRegions = new HashSet<Region>();

  protected SimulationStateTraverserVisitor() {
  }

  /**
   * {@inheritDoc}
   */
  public boolean visit(Region region) {
    // HashSet.add returns false when the region was already added, which tells the traverser to
    // stop at a region it has already expanded.
    return _visitedRegions.add(region);
  }

  public void dropFromReferredRegionToReference(Region referredRegion,
                                                Value referenceValue,
                                                Region reference) {
  }

  /**
   * {@inheritDoc}
   */
  public void dropFromFieldToParent(FieldBinding fieldBinding) {
  }

  /**
   * {@inheritDoc}
   */
  public void dropFromElementToArray(ArrayElementBinding arrayElementBinding) {
  }

  /**
   * {@inheritDoc}
   */
  public void dropFromArrayElementToReferenceToIndex(ArrayElementBinding arrayElementBinding,
                                                     Region referenceToIndex) {
  }

  /**
   * {@inheritDoc}
   */
  public boolean dropBetweenFactValues(Region from, FactValueType fromType,
                                       Region to, FactValueType toType,
                                       BinaryExpressionFact fact, boolean generateOperation) {

    /*
     * Prevents unnecessary traversing into primitive numbers
     */
    if ((to instanceof ScalarRegion)
        && !FakeRegionsFactory.isFake(to)
        && ((ScalarRegion) to).getType().isPrimitive()) {

      // A target that is a real primitive scalar is a plain number, not a pointer, so the step is
      // refused. Fake scalar regions are still followed.
      return false;
    }

    /*
     * Prevents unnecessary traversing into primitive numbers
     */
    if ((from instanceof ScalarRegion)
        && !FakeRegionsFactory.isFake(from)
        && ((ScalarRegion) from).getType().isPrimitive()) {

      // The same check for the source side of the step.
      return false;
    }

    if ((fromType == FactValueType.FIRST) && (toType == FactValueType.SECOND)) {
      // Steps between the two operands are refused, so from a in r = a + b the walk reaches r but
      // not b; only operand-to-result and result-to-operand steps pass.
      return false;
    }

    if ((fromType == FactValueType.SECOND) && (toType == FactValueType.FIRST)) {
      return false;
    }

    // Each remaining step is accepted, whatever generateOperation is.
    return true;
  }

  public void localizedReferenceReached(LocalizedReference localizedReference, Region region) {
  }

  public final void initialize() {
    // Must be called before reusing the visitor for a new traversal; otherwise regions seen in an
    // earlier run are skipped at once.
    _visitedRegions.clear();
  }

}
