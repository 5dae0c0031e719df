package com.ellelia.flowanalysis.common.cfg.scales;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;

/**
 * Provider of weights for CFG elements (those weights are later accumulated in counters).
 * 
 */
public interface ICfeScales {

	/**
	 * Returns weight of specified CFE.
	 */
	int getWeight(IControlFlowElement cfe);
}
