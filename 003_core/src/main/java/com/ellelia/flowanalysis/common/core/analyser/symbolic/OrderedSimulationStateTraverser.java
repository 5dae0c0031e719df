/*
 * Traverses a simulation state like its base class, but sorts the regions that refer to a
 * reference with a supplied comparator, so the visiting order is deterministic instead of
 * depending on the base collection.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class OrderedSimulationStateTraverser
extends SimulationStateTraverser {

  /**
   * The comparator used to sort regions.
   */
  private final Comparator<? super Region> _regionsComparator;

  OrderedSimulationStateTraverser( final AbstractSimulationState simulationState,
                                   final Comparator<? super Region> regionsComparator,
                                   final boolean traverseAllReferers,
                                   final boolean processRefsToIndxs ) {
    super( simulationState, traverseAllReferers, processRefsToIndxs );

    _regionsComparator = regionsComparator;
  }

  @Override
  protected Collection<Region> getReferringRegions( final Value reference ) {
    final List<Region> regionsList = new ArrayList<Region>( super.getReferringRegions( reference ) );
    Collections.sort( regionsList, _regionsComparator );
    return regionsList;
  }
}
