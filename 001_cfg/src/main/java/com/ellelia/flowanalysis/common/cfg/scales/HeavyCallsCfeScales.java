package com.ellelia.flowanalysis.common.cfg.scales;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;

/**
 * Scale weights provider that gives method calls more weight than other elements.
 */
public final class HeavyCallsCfeScales implements ICfeScales {

	/**
	 * Creates scale weights provider.
	 * 
	 * @param nCallWeight Weight of the method call.
	 */
	public HeavyCallsCfeScales(int nCallWeight) {
		_nCallWeight = nCallWeight;
	}

	@Override
	public int getWeight(IControlFlowElement cfe) {
		// Method calls weigh the configured call weight and every other element weighs 1, so with
		// the shared provider a path of three plain elements and one call counts 3 + 2 = 5.
		if(cfe instanceof IMethodCall) {
			return _nCallWeight;
		} else {
			return 1;
		}
	}

	private final int _nCallWeight;

	/**
	 * Shared mutable static instance with a call weight of 2; reassigning it changes the weighting
	 * for every caller that reads it.
	 */
	public static HeavyCallsCfeScales MIN_PATH_ELEMENTS_COUNT_PROVIDER = new HeavyCallsCfeScales(2);
}
