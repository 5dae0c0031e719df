/*
 * Takes the regions the parent detector reports as using a value and drops every one that
 * FakeRegionsFactory marks as fake, so callers never receive fake regions.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Value usage detector which will not return fake regions
 *
 */
public class NoFakeUsageDetector extends ValueUsageDetector {

    public NoFakeUsageDetector(ISimulationContext context) {
        super(context);
    }

    @Override
    protected Set<Region> getRegionsWhichUseValue(Value value) {
        Set<Region> regions = super.getRegionsWhichUseValue(value);
        // LinkedHashSet keeps the parent's iteration order; an empty input yields an empty set.
        Set<Region> filtered = new LinkedHashSet<Region>();
        for (Region r : regions) {
            if (!FakeRegionsFactory.isFake(r)) {
                filtered.add(r);
            }
        }
        return filtered;
    }
}
