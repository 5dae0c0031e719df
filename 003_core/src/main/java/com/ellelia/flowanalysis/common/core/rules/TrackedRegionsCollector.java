/*
 * For one fact, finds a tracked source region and the regions that should receive its tracking,
 * then passes each pair to a visitor. The source traverser feeds values to _SOURCE_VISITOR, which
 * chooses a tracked region that refers to them. If it finds none, the left-hand-side region is
 * used when it is tracked. The target traverser then feeds values to _TARGET_VISITOR, which
 * collects every region referring to them. By default, each pair copies tracking forward in
 * tainted tracked sets that contain the source. _sourceRegion and _regionsToTrack are not cleared
 * between calls, so a later call on the same instance keeps the earlier source and visits the
 * earlier targets again.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet.ITransitionVisitor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Utility for calculation regions, whose 'tracking' 
 * is changed by RHS if specified left hand side region is relevant region.
 */
public class TrackedRegionsCollector {

  /**
   * Traverser which visits only the left hand side value of a dependency fact.
   */
  public static final class FactLhsTraverser implements IValueTraverser {

    /**
     * The cast requires a dependency fact. Only its left hand side reaches the visitor, so
     * right-hand values are ignored.
     */
    public void traverse(IFact fact, IValueVisitor visitor) {
      visitor.visit(((AbstractDependency)fact).getLeftHandSide());
    }

  }

  /**
   * Traverse values for scanning region propagation.
   */
  public static final IValueTraverser ALL_VALUES_TRAVERSER = new IValueTraverser() {

    // The adapter forwards only unknown values that the fact reports through visitValues.
    public void traverse(IFact fact, final IValueVisitor visitor) {
      IUnknownValueVisitor adapter = new IUnknownValueVisitor() {
        public void visitUnknownValue(UnknownValue value) {
          visitor.visit(value);
        }
      };
      fact.visitValues(adapter);
    }

  };

  private final AbstractSimulationState _simulationState;
  private Region _sourceRegion = null;
  private final Collection<Region> _regionsToTrack = new ArrayList<Region>();
  private final RuleState _ruleState;
  private final Region _lhsRegion;

  public TrackedRegionsCollector(RuleState ruleState, Region lhsRegion) {
    _simulationState = ruleState.getSimulationState( );
    _ruleState = ruleState;
    _lhsRegion = lhsRegion;
  }

  public void handleTransition(IValueTraverser sourceValueTraverser, IValueTraverser targetValueTraverser, IFact fact) {
    handleTransition(sourceValueTraverser, targetValueTraverser, fact, new ITransitionVisitor() {
      public void visit(Region sourceRegion, Region targetRegion) {
        final ArrayList<TrackedSet> aTrackedSets = _ruleState.getTrackedSetsArrayList( );
        for( TrackedSet ts : aTrackedSets ) {
          // Propagation is limited to tainted sets, and only to those that already track the
          // source region.
          if(isTaintedTrackedSet(_ruleState, ts)) {  // taintedTS is any tracked set which propagates Descriptor value
            if(ts.contains(sourceRegion)) {     // if source region is tracked
              ts.copyForward(sourceRegion, targetRegion);       // copy tracking to the target region
            }
          }
        }
      }

    });
  }
  
  public final void handleTransition(
      IValueTraverser sourceValueTraverser, IValueTraverser targetValueTraverser, 
      IFact fact, ITransitionVisitor visitor) {
    sourceValueTraverser.traverse(fact, _SOURCE_VISITOR);
    // The left-hand-side region is the fallback source and is used only when no tracked region
    // refers to a source value.
    if (_sourceRegion == null && _ruleState.isTracked(_lhsRegion)) {
      _sourceRegion = _lhsRegion;
    }
    // Without a source, targets are never gathered and the visitor is never called.
    if (_sourceRegion != null) {
      targetValueTraverser.traverse(fact, _TARGET_VISITOR);

      for (Region reg : _regionsToTrack) {
        // Each collected region is paired with the same source. This can include the source itself
        // when it also refers to a target value.
        visitor.visit(_sourceRegion, reg);
      }
    }      
  }

  /**
   * A tracked set counts as tainted if it has a "DESCRIPTOR" key or is the rule state's default
   * tracked set.
   */
  public static boolean isTaintedTrackedSet(RuleState ruleState, TrackedSet trackedSet) {
    return trackedSet.containsKey("DESCRIPTOR") || trackedSet.equals( //$NON-NLS-1$
        ruleState.getDefaultTrackedSet()
      );
  }

  private final IValueVisitor _SOURCE_VISITOR = new IValueVisitor() {
    public void visit(Value value) {
      final Collection<Region> referringRegions = _simulationState.getReferringRegions(value);

      for (Region sourceReg : referringRegions) {
        // The first tracked region is kept unless it is fake. For referring regions [fake F, A,
        // B], all tracked: F is taken, A replaces it because F is fake, and B is ignored because A
        // is not fake.
        if (_ruleState.isTracked(sourceReg) && (_sourceRegion == null || 
            FakeRegionsFactory.isFake(_sourceRegion))) {
          _sourceRegion = sourceReg;
        }
      }
    }
  };

  private final IValueVisitor _TARGET_VISITOR = new IValueVisitor() {
    public void visit(Value value) {
      // The ArrayList keeps duplicates, so a region referring to two visited values is passed to
      // the visitor twice.
      _regionsToTrack.addAll(_simulationState.getReferringRegions(value));
    }
  };

}
