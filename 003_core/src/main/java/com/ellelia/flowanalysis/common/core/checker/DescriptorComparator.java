/*
 * Compares descriptor trees for structural equality. Arrays must match position by position, and
 * each pair must agree on type identifier, source location and, recursively, children. Namespaces,
 * comments and properties are not compared. Location matching is the overridable step.
 * RELAXED_RANGE_COMPARATOR narrows it to start line and file, and the protected constructor means
 * instances come from subclasses such as that constant.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.core.checker.internal.FAViolationElementDescriptor;

public class DescriptorComparator {

  protected DescriptorComparator() {
    super();
  }

  /**
   * Order-sensitive: the same descriptors in a different order are not equal.
   */
  public final boolean equalsAllDecriptors(FAViolationElementDescriptor[] descriptors1,
      FAViolationElementDescriptor[] descriptors2) {
    if (descriptors1.length != descriptors2.length) {
      return false;
    }
    for (int i = 0; i < descriptors1.length; i++) {
      FAViolationElementDescriptor desc1 = descriptors1[i];
      FAViolationElementDescriptor desc2 = descriptors2[i];

      if (!equalsDescriptors(desc1, desc2)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The recursion runs on this same instance, so an overridden equalsLocations applies at every
   * depth of the tree.
   */
  public boolean equalsDescriptors(FAViolationElementDescriptor violDesc1, FAViolationElementDescriptor violDesc2) {
    if (!violDesc1.getType().getIdentifier().equals(violDesc2.getType().getIdentifier())) {
      return false;
    }
    if (!equalsLocations(violDesc1.getSourceLocation(), violDesc2.getSourceLocation())) {
      return false;
    }
    if (!equalsAllDecriptors(violDesc1.getChildren(), violDesc2.getChildren())) {
      return false;
    }

    return true;
  }

  /**
   * The same reference, including both null, is equal, and exactly one null is not. Otherwise all
   * four range coordinates and the file must match.
   */
  public boolean equalsLocations(SourceLocation location1, SourceLocation location2) {
    if (location1 == location2) {
      return true;
    }
    if (location1 == null || location2 == null) {
      return false;
    }
    if (location1.getStartLine() != location2.getStartLine()) {
      return false;
    }
    if (location1.getStartLineOffset() != location2.getStartLineOffset()) {
      return false;
    }
    if (location1.getEndLine() != location2.getEndLine()) {
      return false;
    }
    if (location1.getEndLineOffset() != location2.getEndLineOffset()) {
      return false;
    }
    if (!location1.getFile().equals(location2.getFile())) {
      return false;
    }

    return true;
  }

  /**
   * Only the start line and file count; for example ranges 10:4–12:0 and 10:8–10:20 in the same
   * file are equal.
   */
  public static boolean compareLocations(SourceLocation location1, SourceLocation location2) {
    if (location1 == location2) {
      return true;
    }
    if (location1 == null || location2 == null) {
      return false;
    }
    if (location1.getStartLine() != location2.getStartLine()) {
      return false;
    }

    if (!location1.getFile().equals(location2.getFile())) {
      return false;
    }

    return true;
  }

  public static final DescriptorComparator RELAXED_RANGE_COMPARATOR = new DescriptorComparator() {

    @Override
    public boolean equalsLocations(SourceLocation location1, SourceLocation location2) {
      return DescriptorComparator.compareLocations(location1, location2);
    }

  };

}
