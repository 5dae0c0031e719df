/*
 * Multi-way conditional with a default successor and a set of cases, one of which can be looked up
 * by constant.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;

public interface ISwitchStatement extends IConditional {
	
	public IControlFlowElement getDefaultFlowElement();
	
	public SwitchCase[] getCases();
	
	public SwitchCase getCase(Constant value);
	
}
