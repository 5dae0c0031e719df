/*
 * Orders identifiables by ascending getId, through one stateless shared INSTANCE.
 */
package com.ellelia.flowanalysis.common.cfg.id.comparator;

import com.ellelia.flowanalysis.common.cfg.id.IIdentifiable;

import java.util.Comparator;

public final class IdentifiableComparator implements Comparator<IIdentifiable> {

  private IdentifiableComparator() {
    // singleton, use INSTANCE
  }

  @Override
  public int compare(IIdentifiable o1, IIdentifiable o2) {
    int firstIdentifier = o1.getId();
    int secondIdentifier = o2.getId();

    // Comparing instead of subtracting keeps the order right for far-apart ids: MIN_VALUE minus 1
    // would overflow to a positive result.
    if (firstIdentifier < secondIdentifier) {
      return -1;
    }

    if (firstIdentifier > secondIdentifier) {
      return 1;
    }

    return 0;
  }

  public static final IdentifiableComparator INSTANCE = new IdentifiableComparator();

}
