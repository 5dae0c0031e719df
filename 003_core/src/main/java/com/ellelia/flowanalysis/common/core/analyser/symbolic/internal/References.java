package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.LocalizedReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Container for collection of references of a certain memory address but separates the ones that has visible dump (e.g.
 * global variables) from the ones that don't (e.g. temporary variables).
 */
@SuppressWarnings({"serial","rawtypes", "unchecked"})
public final class References {

  /**
   * Initializes new {@link References} with empty visible and invisible references.
   */
  public References() {
    // Both collections are mutable lists filled by addReference.
    this(new ArrayList(), new ArrayList());
  }

  /**
   * @param visible   Visible referneces.
   * @param invisible Invisible references.
   */
  private References(final Collection<Reference> visible, final Collection<Reference> invisible) {
    _visibleReferences = visible;
    _invisibleReferences = invisible;
  }

  /**
   * Adds {@link Reference} to either visible or invisible references depending on
   * {@link LocalizedReference#getSimpleLValueTableIdentifier()} of {@link Reference#getLocalizedReference()} of
   * <code>reference</code>.
   *
   * @param reference Reference add.
   */
  public void addReference(final Reference reference) {
    // Identifier zero or negative means visible, positive means invisible; ReferenceDumper tries
    // visible references first.
    if (reference.getLocalizedReference().getSimpleLValueTableIdentifier() <= 0) {
      _visibleReferences.add(reference);
    }
    else {
      _invisibleReferences.add(reference);
    }
  }

  /**
   * Returns collection of invisible references.
   *
   * @return Collection of {@link Reference} objects containing invisible refrences.
   *
   * @see LocalizedReference#getSimpleLValueTableIdentifier()
   */
  public Collection<Reference> invisibleReferences() {
    // Returns the live internal collection, not a copy.
    return _invisibleReferences;
  }

  /**
   * Returns flag indicating if no reference was added to this object.
   *
   * @return <code>true</code> if no references were added to this object yet, <code>false</code> otherwise.
   */
  public boolean isEmpty() {
    return _visibleReferences.isEmpty() && _invisibleReferences.isEmpty();
  }

  /**
   * Returns collection of references with values that can be presented in a dump by reference tracer.
   *
   * @return Collection of {@link Reference} objects with some visible refrences.
   *
   * @see LocalizedReference#getSimpleLValueTableIdentifier()
   */
  public Collection<Reference> visibleReferences() {
    return _visibleReferences;
  }

  /**
   * Returned simple {@link References} view over generic collection of {@link Reference} objects.
   *
   * @param refs Collection of {@link Reference} objects
   *
   * @return {@link References} object carrying {@link Reference} objects from <code>refs</code>.
   */
  public static References asReferences(final Collection<Reference> refs) {
    // Order within each group follows the iteration order of refs.
    final References result = new References();
    for (final Reference reference : refs) {
      result.addReference(reference);
    }
    return result;
  }

  public static final class Reference {

    /**
     * Map key representing mass-reference which may contain or not contain reference described by {@link this}.
     *
     * @param localizedReference Reference used to identify value reference.
     */
    public Reference(final LocalizedReference localizedReference, final IRegionOperation operation) {
      // Creates a one-operation traversal path that cannot be modified.
      this(localizedReference, Collections.singletonList(operation));
    }

    /**
     * Map key representing mass-reference which may contain or not contain reference described by {@link this}.
     *
     * @param localizedReference Reference used to identify value reference.
     */
    public Reference(final LocalizedReference localizedReference, final List<IRegionOperation> traversalPath) {
      _localizedReference = localizedReference;
      // The list is stored as given; callers that later change it also change this reference.
      _traversalPath = traversalPath;
    }

    public LocalizedReference getLocalizedReference() {
      return _localizedReference;
    }

    public List<IRegionOperation> getTraversalPath() {
      return _traversalPath;
    }

    /**
     * Returns flag indicating if <code>traversalPath</code> contains any usage of {@link ArithmeticOperation}
     *
     * @return <code>true</code> if <code>traversalPath</code> contains any usage of {@link ArithmeticOperation},
     *         <code>false</code> otherwise.
     */
    public boolean containsArithmeticOperationInTraversalPath() {
      for (int i = 0; i < _traversalPath.size(); i++) {
        if (_traversalPath.get(i) instanceof ArithmeticOperation) {
          return true;
        }
      }
      return false;
    }

    private final List<IRegionOperation> _traversalPath;

    private final LocalizedReference _localizedReference;
  }

  private final Collection<Reference> _invisibleReferences;

  private final Collection<Reference> _visibleReferences;
}
