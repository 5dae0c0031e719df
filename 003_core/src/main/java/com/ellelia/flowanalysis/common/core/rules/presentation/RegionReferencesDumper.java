package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.LocalizedReference;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ReferenceCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping.USimulationStateDumping;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.References;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Dumps regions references (variables names and their properties) during simulation.
 *
 */
public final class RegionReferencesDumper {

  private final ReferenceDumper _dumper;
  private final ReferenceCollector _referenceCollector;

  /**
   * @param simulationState
   * @param dumper
   * @param regionsComparator - comparator passed to the reference collector for the references of regions.
   */
  public RegionReferencesDumper(AbstractSimulationState simulationState, ReferenceDumper dumper, Comparator<? super Region> regionsComparator) {
    this(new ReferenceCollector(simulationState, regionsComparator), dumper);
  }

  /**
   * @param referenceCollector - reference collector
   * @param dumper
   */
  public RegionReferencesDumper(ReferenceCollector referenceCollector, ReferenceDumper dumper) {
    _dumper = dumper;
    _referenceCollector = referenceCollector;
  }

  /**
   * Returns dump of references of the region.
   * @param region - region, whose name and properties to query.
   * @return dump of the references or empty string when the region has none.
   */
  public final String dump(Region region) {
    References references = _referenceCollector.getReferencesForRegion(region);
    // Regions without references yield an empty string, which dumpRegions drops.
    if (references.isEmpty()) {
      return "";
    }

    return USimulationStateDumping.dumpReferences(_dumper, references, false, true);
  }

  protected String dumpRegions(Collection<Region> regions) {
    // A LinkedHashSet drops duplicate dumps from regions with identical references and keeps
    // first-seen order.
    Collection<String> result = new LinkedHashSet<String>();
    for (Region region : regions) {
      String referencesDump = dump(region);
      if (UString.isNonEmpty(referencesDump)) {
        result.add(referencesDump);
      }
    }
    return UCollection.dumpCollection(result);
  }

  public static class VisibleStateVisitor extends ReferenceCollector.StateVisitor {

    @Override
    public void localizedReferenceReached(LocalizedReference localizedReference, Region region) {
      // Only references whose simple lvalue table identifier is zero or negative are passed on to
      // the collector; positive ones are skipped.
      if (localizedReference.getSimpleLValueTableIdentifier() <= 0) {
        super.localizedReferenceReached(localizedReference, region);
      }
    }

  }

}
