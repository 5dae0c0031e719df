/*
 * Supplies a stateless transfer strategy that copies tracked regions forward from source to
 * target. The private constructor leaves INSTANCE, created when the class loads, as the only
 * instance.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.rules.ITransferProvider;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;

final public class ForwardTransferProvider implements ITransferProvider {
	private ForwardTransferProvider() {}

	public void regionCopy(TrackedSet trackedSet, Region source, Region target) {
		trackedSet.transferForward(source, target);
	}

	public static final ITransferProvider INSTANCE = new ForwardTransferProvider();
}
