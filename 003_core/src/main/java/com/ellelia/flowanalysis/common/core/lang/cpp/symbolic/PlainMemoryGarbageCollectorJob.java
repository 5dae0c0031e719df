package com.ellelia.flowanalysis.common.core.lang.cpp.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.GarbageCollectorJob;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.FieldBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;

/**
 * Collection job where a structure and its field at offset 0 share an address, so their liveness
 * is tied together.
 */
final class PlainMemoryGarbageCollectorJob extends GarbageCollectorJob {

	PlainMemoryGarbageCollectorJob(ISimulationContext simulationContext, ISimpleLValue variableToRemove) {
		super(simulationContext, variableToRemove);
	}

	/**
	 * This method overrides {@link GarbageCollectorJob#isPlainRegionUsed(Region)} to take the first field
	 * into consideration: a structure region is considered used if its first field region is used.
	 */
	@Override
	protected boolean isPlainRegionUsed(Region region) {
		// A structure whose first field is used counts as used, because a pointer to that field
		// also points at the structure.
		if (region instanceof StructureRegion) {
			final Region firstFieldRegion = ((StructureRegion)region).getFirstFieldRegion();
			// The check recurses, so nested first fields, such as the first field of a first
			// field, are followed down to the innermost one.
			if (firstFieldRegion != null && isPlainRegionUsed(firstFieldRegion))
				return true;
		}
		return super.isPlainRegionUsed(region);
	}

	/**
	 * Before deciding whether the region is used, any structure that contains it as its offset-0
	 * field is removed too.
	 */
	@Override
	protected boolean isUsed(Region region) {
		// If the variable is used through a first field (offset 0), the containing region
		// is removed as well.
		for (final SubRegionBinding binding : getSimulationState().getSubRegionBindings(region)) {
			if (binding instanceof FieldBinding) {
				final FieldBinding fieldBinding = (FieldBinding)binding;
				// Only offset 0 matters here, since only the first field shares its start address
				// with the containing region.
				if (fieldBinding.getSourceField().getOffset() == 0L)
					removeRegion(binding.getContainingRegion());
			}
		}
		// The base check still decides the result; removing the containing regions above does not
		// change the returned value.
		return super.isUsed(region);
	}
}
