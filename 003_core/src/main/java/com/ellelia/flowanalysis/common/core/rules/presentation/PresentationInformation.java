package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.xtest.results.api.IPathElementAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides descriptions and tracked sets for some control flow element.
 *
 */
public class PresentationInformation {

  private final ArrayList<TrackedSet> _trackedSets;
  private final String _sPointDescription;

  /**
   * Stays null when no annotations are passed, so callers of getAnnotations must handle null
   * rather than an empty list.
   */
  private List<IPathElementAnnotation> _annotations = null;

  /**
   *
   * @param sPointDescription - point description.
   * @param trackedSets - tracked sets; the first one is the default tracked set.
   * @param annotations - annotations of the point.
   */
  public PresentationInformation(String sPointDescription, List<TrackedSet> trackedSets, IPathElementAnnotation... annotations) {
    _sPointDescription = sPointDescription;
    // Copied, so later changes to the caller's list do not affect this object.
    _trackedSets = new ArrayList<TrackedSet>(trackedSets);

    for (IPathElementAnnotation annotation : annotations) {
      if (_annotations == null) {
        _annotations = new ArrayList<IPathElementAnnotation>();
      }
      _annotations.add(annotation);
    }
  }

  /**
   *
   * @param sPointDescription - point description.
   * @param defaultTrackedSet - the only tracked set.
   * @param annotations - annotations of the point.
   */
  public PresentationInformation(String sPointDescription, TrackedSet defaultTrackedSet, IPathElementAnnotation... annotations) {
    this(sPointDescription, Arrays.asList(defaultTrackedSet), annotations);
  }

  List<IPathElementAnnotation> getAnnotations() {
    return _annotations;
  }

  public String getPointDescription() {
    return _sPointDescription;
  }

  public ArrayList<TrackedSet> trackedSets() {
    return _trackedSets;
  }

  /**
   * Throws for an instance with no tracked sets, such as EMPTY.
   */
  public TrackedSet defaultTrackedSet() {
    return _trackedSets.get(0);
  }

  /**
   * Assumes the tracked set's listener is a PresentationListener; any other listener causes a
   * ClassCastException.
   */
  public String getKey(int trackedSetNumber) {
    return ((PresentationListener)_trackedSets.get(trackedSetNumber).getListener()).getPropertyKey();
  }

  @Override
  public String toString() {
    return _sPointDescription + " : " + _trackedSets;
  }

  public static final PresentationInformation EMPTY = new PresentationInformation("N", new ArrayList<TrackedSet>());

}
