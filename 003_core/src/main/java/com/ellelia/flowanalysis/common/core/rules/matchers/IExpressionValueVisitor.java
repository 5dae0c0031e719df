/*
 * Callback for traversed values: constants and regions arrive through separate overloads, so
 * implementors handle each kind apart.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;

public interface IExpressionValueVisitor {
	void visit(Constant constantValue);

	void visit(Region region);
}
