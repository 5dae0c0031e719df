/*
 * Stateless singleton that turns each region copy into a TrackedSet.transferBackward call; the
 * backward matcher and detector both use INSTANCE, and the private constructor keeps it the only
 * instance.
 */
package com.ellelia.flowanalysis.common.core.rules.backward;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.rules.ITransferProvider;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;

public final class BackwardTransferProvider implements ITransferProvider {
	
	private BackwardTransferProvider() {}

	@Override
	public void regionCopy(TrackedSet trackedSet, Region source, Region target) {
		trackedSet.transferBackward(source, target);
	}
	
	public static final ITransferProvider INSTANCE = new BackwardTransferProvider();
}
