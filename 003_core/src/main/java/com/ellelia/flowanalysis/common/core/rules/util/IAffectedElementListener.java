/*
 * Callback receiving each affected lvalue or simple expression together with its symbolic region.
 */
package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

public interface IAffectedElementListener {
	void performAction(ILValue lvalue, Region region);

	void performAction(ISimpleExpression expression, Region region);
}
