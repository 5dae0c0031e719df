package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

import java.util.Collection;

/**
 * A copy of tracking recorded by a {@link PresentationListener}: the source region and the regions
 * the tracking reached from it.
 */
public final class Transition {

  private final Region _source;
  private final Collection<Region> _targets;

  public Transition(Region source, Collection<Region> targets) {
    _source = source;
    // The collection is kept as given, not copied. Later changes to it show in this transition and
    // in toString.
    _targets = targets;
  }

  public Region source() {
    return _source;
  }

  public Collection<Region> targets() {
    return _targets;
  }

  @Override
  public String toString() {
    return _source + " -> " + _targets; //$NON-NLS-1$
  }
}
