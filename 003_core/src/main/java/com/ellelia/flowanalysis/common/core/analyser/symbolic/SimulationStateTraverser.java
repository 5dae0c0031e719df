/*
 * Walks outward from a start region through the regions linked to it in one simulation state and
 * reports each step to an ISimulationStateTraverserVisitor. The links it follows are regions that
 * hold the region's reference value, containing structures and arrays, regions that refer to an
 * unknown array index, and regions joined through pointer-arithmetic binary facts. The visitor
 * steers the walk: visit(region) returning false stops that branch, and dropBetweenFactValues
 * returning false stops a fact link. The current visitor and the set of followed facts are fields
 * reset by each traverse call, so one traverser runs one traversal at a time.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Traverser facilitates the graph-like traversal of regions in a simulation state.
 */
public class SimulationStateTraverser {

  private final AbstractSimulationState _simulationState;
  /**
   * When true, every visited region is also reported once for each localized reference in the
   * environment that points at it.
   */
  private final boolean _traverseAllReferers;
  /**
   * When true, an array element whose index is an UnknownValue also leads to each region holding
   * that index value.
   */
  private final boolean _processRefsToIndexes;

  /**
   * Facts already followed in the current traversal. A fact links its result and operands both
   * ways, so without this set the walk could go around a fact forever.
   */
  private Set<IFact> _visitedFacts = null;

  /**
   * Visitor of the running traversal, read by traverse0 and by FactTraverser.
   */
  private ISimulationStateTraverserVisitor _traverserVisitor = null;

  /**
   * Constructor.
   */
  public SimulationStateTraverser(AbstractSimulationState simulationState) {
    // Defaults: report localized references and follow references to array indexes.
    this(simulationState, true, true);
  }

  /**
   * Constructor.
   */
  public SimulationStateTraverser(AbstractSimulationState simulationState,
                                  boolean traverseAllReferers) {
    this(simulationState, traverseAllReferers, true);
  }

  /**
   * Constructor.
   */
  public SimulationStateTraverser(AbstractSimulationState simulationState,
                                  boolean traverseAllReferers,
                                  boolean processRefsToIndxs) {
    this._simulationState = simulationState;
    this._traverseAllReferers = traverseAllReferers;
    this._processRefsToIndexes = processRefsToIndxs;
  }

  /**
   * Traverses the values depending on this value in simulation state.
   */
  public final void traverse(Region region, ISimulationStateTraverserVisitor traverserVisitor) {
    traverse(region, traverserVisitor, true);
  }

  /**
   * Traverses the values depending on this value in simulation state.
   */
  public final void traverse(Region region,
                             ISimulationStateTraverserVisitor traverserVisitor,
                             boolean traverseFieldBinding) {
    // Both fields are replaced on every call. The visitor's own visited-region set is not cleared
    // here; SimulationStateTraverserVisitor.initialize does that.
    this._visitedFacts = new HashSet<IFact>();
    this._traverserVisitor = traverserVisitor;
    traverse0(region, traverseFieldBinding);
  }

  protected Collection<Region> getReferringRegions(Value reference) {
    return _simulationState.getReferringRegions(reference);
  }

  private void traverse0(Region region) {
    traverse0(region, true);
  }

  /**
   * traverseFieldBinding applies only to the start region, because every recursive step goes
   * through traverse0(region), which passes true.
   */
  private void traverse0(Region region, boolean traverseFieldBinding) {
    // The visitor ends recursion; the base SimulationStateTraverserVisitor returns true only on
    // the first visit of a region, so each region is expanded at most once.
    if (!_traverserVisitor.visit(region)) {
      return;
    }

    Value reference = _simulationState.getReference(region);
    if (reference != null) {
      // Every region holding this region's reference value is reported and then expanded, walking
      // back from a pointed-to region to its pointers.
      Collection<Region> regions = getReferringRegions(reference);
      for (Region nextReference : regions) {
        _traverserVisitor.dropFromReferredRegionToReference(region, reference, nextReference);
        traverse0(nextReference);
      }

      // An unknown reference can also appear in pointer-arithmetic facts, which lead to further
      // pointer regions.
      if (reference instanceof UnknownValue) {
        traverseFacts(region, (UnknownValue) reference);
      }
    }

    // The region's own stored value is checked separately, because it can be an unknown pointer
    // that shows up in facts too.
    Value value = _simulationState.getValue(region);
    if (value instanceof UnknownValue) {
      traverseFacts(region, (UnknownValue) value);
    }

    // Each binding names a containing region of which this region is a field or an element.
    for (SubRegionBinding subRegionBinding : _simulationState.getSubRegionBindings(region)) {
      if (subRegionBinding instanceof FieldBinding) {
        _traverserVisitor.dropFromFieldToParent((FieldBinding) subRegionBinding);
        // The visitor still gets the field-to-parent step; only the descent into the parent is
        // skipped when the caller asked for that.
        if (traverseFieldBinding) {
          traverse0(subRegionBinding.getContainingRegion());
        }
      } else {
        // Any binding that is not a FieldBinding is treated as an ArrayElementBinding.
        ArrayElementBinding arrayElementBinding = (ArrayElementBinding) subRegionBinding;

        // With an unknown index, regions that hold the index value are visited before the array,
        // and each such step is reported.
        if (_processRefsToIndexes && (arrayElementBinding.getIndex() instanceof UnknownValue)) {
          for (Region referenceToIndex : getReferringRegions(arrayElementBinding.getIndex())) {
            _traverserVisitor.dropFromArrayElementToReferenceToIndex(arrayElementBinding,
                                                                     referenceToIndex);

            traverse0(referenceToIndex);
          }
        }

        _traverserVisitor.dropFromElementToArray(arrayElementBinding);
        // Unlike a field's parent, the containing array is always entered, whatever
        // traverseFieldBinding says.
        traverse0(subRegionBinding.getContainingRegion());
      }
    }

    if (_traverseAllReferers) {
      // The state's simple-l-value table is used as an IEnvironment to list the localized
      // references to this region.
      IEnvironment environment = (IEnvironment) _simulationState.getSimpleLValueTable();

      ILocalizedReferenceVisitor localizedReferenceVisitor = new ILocalizedReferenceVisitor() {

        public void visitLocalizedReference(LocalizedReference localizedReference) {
          // Only a notification; no traversal starts from a localized reference.
          _traverserVisitor.localizedReferenceReached(localizedReference, region);
        }

      };

      environment.visitLocalizedReferences(localizedReferenceVisitor, region);
    }
  }

  private void traverseFacts(Region region, UnknownValue unknownReference) {
    visitArithmeticalFacts(unknownReference, new FactTraverser(unknownReference, region));
  }

  /**
   * Only BinaryExpressionFacts whose operator is one of UOperator.POINTER_ARITHMETICS_OPERATORS
   * are passed on; every other fact about the value is ignored.
   */
  private void visitArithmeticalFacts(UnknownValue value, IFactVisitor visitor) {
    for (IFact fact : _simulationState.getFacts(value)) {
      if ((fact instanceof BinaryExpressionFact)
          && UOperator.isAnyOf(((BinaryExpressionFact) fact).getOperator(),
                               UOperator.POINTER_ARITHMETICS_OPERATORS)) {

        visitor.visit(fact);
      }
    }
  }

  /**
   * Given a fact in which the unknown value appears, finds the role it plays (result, first or
   * second operand) and tries steps toward the other two values.
   */
  private final class FactTraverser implements IFactVisitor {

    private final UnknownValue _unknownReference;
    private final Region _region;

    /**
     * Constructor.
     */
    FactTraverser(UnknownValue unknownReference, Region region) {
      this._unknownReference = unknownReference;
      this._region = region;
    }

    /**
     * {@inheritDoc}
     */
    public void visit(IFact fact) {
      // Set.add returns false for a fact already seen, so a fact is handled once per traversal,
      // whichever value reached it first.
      if (!_visitedFacts.add(fact)) {
        return;
      }

      // visitArithmeticalFacts passes only BinaryExpressionFacts, which this cast depends on.
      BinaryExpressionFact binaryFact = (BinaryExpressionFact) fact;
      BinaryExpression expression = binaryFact.getExpression();

      Value result = binaryFact.getLeftHandSide();
      Value firstOperand = expression.getFirstOperand();
      Value secondOperand = expression.getSecondOperand();

      // Values are compared by identity, and only the first matching role counts. Example: for r =
      // a + b reached from a, the steps go from FIRST toward SECOND (b) and toward RESULT (r).
      if (_unknownReference == result) {
        dropBetweenFactValues(_region,
                              ISimulationStateTraverserVisitor.FactValueType.RESULT,
                              ISimulationStateTraverserVisitor.FactValueType.SECOND,
                              ISimulationStateTraverserVisitor.FactValueType.FIRST,
                              binaryFact);

      } else if (_unknownReference == firstOperand) {
        dropBetweenFactValues(_region,
                              ISimulationStateTraverserVisitor.FactValueType.FIRST,
                              ISimulationStateTraverserVisitor.FactValueType.SECOND,
                              ISimulationStateTraverserVisitor.FactValueType.RESULT,
                              binaryFact);

      } else if (_unknownReference == secondOperand) {
        dropBetweenFactValues(_region,
                              ISimulationStateTraverserVisitor.FactValueType.SECOND,
                              ISimulationStateTraverserVisitor.FactValueType.FIRST,
                              ISimulationStateTraverserVisitor.FactValueType.RESULT,
                              binaryFact);
      }
    }

    @SuppressWarnings("unchecked")
    private void dropBetweenFactValues(Region from,
                                       ISimulationStateTraverserVisitor.FactValueType fromType,
                                       ISimulationStateTraverserVisitor.FactValueType toType1,
                                       ISimulationStateTraverserVisitor.FactValueType toType2,
                                       BinaryExpressionFact fact) {

      // A known (non-unknown) target value gets an empty region set: no step is made toward it,
      // but it does not stop the fact.
      Value to1Value = toType1.getValue(fact);
      Collection<Region> to1References = Collections.emptySet();

      if (to1Value instanceof UnknownValue) {
        to1References = getReferringRegions(to1Value);
        // An unknown target that no region holds ends the whole fact, including the step toward
        // the other value.
        if (to1References.isEmpty()) {
          return;
        }
      }

      Value to2Value = toType2.getValue(fact);
      Collection<Region> to2References = Collections.emptySet();

      boolean to2Unknown = to2Value instanceof UnknownValue;
      if (to2Unknown) {
        to2References = getReferringRegions(to2Value);
        if (to2References.isEmpty()) {
          return;
        }
      }

      // an operation towards the first value is generated only if the second value is known
      dropBetweenFactValues(from, fromType, to1References, toType1, fact, !to2Unknown);

      // an operation towards the second value is always generated
      dropBetweenFactValues(from, fromType, to2References, toType2, fact, true);
    }

    /**
     * Each target region is offered to the visitor, and recursion goes on only where the visitor
     * accepts the step.
     */
    private void dropBetweenFactValues(Region from,
                                       ISimulationStateTraverserVisitor.FactValueType fromType,
                                       Collection<Region> to,
                                       ISimulationStateTraverserVisitor.FactValueType toType,
                                       BinaryExpressionFact fact,
                                       boolean generateOperation) {

      Iterator<Region> it = to.iterator();
      while (it.hasNext()) {
        Region toReference = it.next();

        if (_traverserVisitor.dropBetweenFactValues(from,
                                                    fromType,
                                                    toReference,
                                                    toType,
                                                    fact,
                                                    generateOperation)) {

          traverse0(toReference);
        }
      }
    }
  }

}
