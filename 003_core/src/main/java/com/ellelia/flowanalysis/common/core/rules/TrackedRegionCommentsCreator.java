/*
 * Wraps another tracked-set listener and passes each notification to it first. For copies and
 * removals, it then writes region propagation and region names into the rule's simulation state
 * against the current path. trackingCopied records the copy from source to destination.
 * regionRemoved acts only when the removed region's last saved name is meaningful and its value is
 * unknown; it then records propagation from that region to every other region that refers to the
 * same value. causeRegionFound only forwards the call. Both references are cloned together through
 * the clones map.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Collection;
import java.util.Collections;

/**
 * This class plays a decorator role for ITrackedSetListener.
 * It forwards notifications to the decorated ITrackedSetListener and records
 * region propagation and region names in the simulation state.
 */

public class TrackedRegionCommentsCreator implements ITrackedSetListener {
  
  private ITrackedSetListener _decorated;
  private RuleState _ruleState;
  
  /**
   * Constructor. Creates new decorated listener.
   * 
   * @param decorated {@link ITrackedSetListener} object to decorate.
   * @param ruleState rule simulation state.
   */
  public TrackedRegionCommentsCreator(ITrackedSetListener decorated, RuleState ruleState) {
    _decorated = decorated;
    _ruleState = ruleState;
  }
  
  /**
   * A last saved name counts only if it is non-null, non-empty and does not start with
   * "<PARAMETER". Unnamed regions and parameter placeholders are therefore not followed on
   * removal.
   */
  private boolean lastNameIsImportant(Region src) {
    final PathSimulationState state = _ruleState.getSimulationState( );
    final String sName = state.findLastSavedName(src);
    return sName != null && !sName.equals("") && //$NON-NLS-1$
        !sName.startsWith("<PARAMETER"); //$NON-NLS-1$
  }
  
  private void saveRegName(Region reg) {
    final PathSimulationState simState = _ruleState.getSimulationState( );
    final String sRegName = USimulationStateReading.getRegionName(reg, _ruleState);
    // A name is saved only when the state can derive a non-empty one for the region.
    if (sRegName != null && !sRegName.equals("")) { //$NON-NLS-1$
      simState.saveRegNameOnPathElement(reg, sRegName, _ruleState.getPath( ));
    }
  }
  
  private void savePropagation(Region src, Region dst) {
    PathSimulationState simState = _ruleState.getSimulationState( );
    // A region copied onto itself records no propagation, but both names are still saved below.
    if (!src.equals(dst)) {      
      simState.savePropagation(src, dst, _ruleState.getPath( ));
    }
    saveRegName(src);
    saveRegName(dst);
  }
  
  public void trackingCopied(Region srcReg, Region dstReg) {
    _decorated.trackingCopied(srcReg, dstReg);
    savePropagation(srcReg, dstReg);
  }

  public void causeRegionFound(Region causeReg) {
    _decorated.causeRegionFound(causeReg);
  }

  public void regionRemoved(Region rem) {
    _decorated.regionRemoved(rem);
    // The decorated listener has already been told of the removal, so returning here skips only
    // the extra bookkeeping.
    if (!lastNameIsImportant(rem)){
      return;
    }
    final PathSimulationState simState = _ruleState.getSimulationState( );
    final Value value = simState.getValue(rem);
    // Only an UnknownValue is looked up for referring regions. Any other value gives an empty
    // list, so nothing is recorded.
    final Collection<Region> regions = value instanceof UnknownValue ? 
        simState.getReferringRegions(value) : Collections.<Region>emptyList();
    for (Region reg : regions) {
      // The removed region also refers to its own value and is skipped, so it does not propagate
      // to itself.
      if (reg.equals(rem)) {
        continue;
      }
      savePropagation(rem, reg);
    }
  }

  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    TrackedRegionCommentsCreator clone = (TrackedRegionCommentsCreator)super.clone();
    // Both references are resolved through the shared clones map, so the clone's listener and rule
    // state match the rest of the cloned graph.
    clone._decorated = UDeepCloning.getClone( clones, _decorated );
    clone._ruleState = UDeepCloning.getClone( clones, _ruleState );
    return clone;
  }
}
