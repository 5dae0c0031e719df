/*
 * Listens to tracking events and records each region copy as a Transition under a property key;
 * cause-found and region-removed events are ignored. A copy becomes a transition from the source
 * to a two-element target collection holding both source and target. A copy is skipped only when a
 * recorded transition already starts at its target and lists its source.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.rules.ITrackedSetListener;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Listener that fills transitions.
 *
 */
public class PresentationListener implements ITrackedSetListener {

  private String _sPropertyKey;
  private Collection<Transition> _transitions;

  public PresentationListener(String sPropertyKey) {
    this(sPropertyKey, new ArrayList<Transition>(2));
  }
  
  /**
   * The collection is stored as given, so the caller sees every transition added later.
   */
  public PresentationListener(String sPropertyKey, Collection<Transition> transitions) {
    _transitions = transitions;
    _sPropertyKey = sPropertyKey;
  }

  @Override
  public void causeRegionFound(Region region) {
    //do nothing
  }

  @Override
  public void trackingCopied(Region source, Region target) {
    //a copy that reverses an already recorded transition is ignored, so that the recorded one is kept
    if (!source.equals(target)) {
      for (Transition t : _transitions) {
        if (t.source().equals(target)) {
          if (t.targets().contains(source)) {
            //there is already reverse transition
            return;
          }
        }
      }
    }

    Collection<Region> targetRegions = new ArrayList<Region>(2);
    targetRegions.add(source);
    targetRegions.add(target);
    _transitions.add(new Transition(source, targetRegions));
  }

  @Override
  public void regionRemoved(Region region) {
    //do nothing
  }

  public Collection<Transition> getTransitions() {
    return _transitions;
  }

  public String getPropertyKey() {
    return _sPropertyKey;
  }

  @Override
  public String toString() {
    return _sPropertyKey + ": " + " Transitions: " + getTransitions();
  }

  // IDeepCloneable //
  
  @Override
  public IDeepCloneable deepClone(IdentityHashMap identityHashMap) throws CloneNotSupportedException {
    PresentationListener clone = (PresentationListener) super.clone();
    clone._sPropertyKey = _sPropertyKey;
    // The clone gets its own list but holds the same Transition objects.
    clone._transitions = new ArrayList<Transition>();
    for (Transition value : _transitions) {
      clone._transitions.add(value);
    }
    return clone;
  }
}
