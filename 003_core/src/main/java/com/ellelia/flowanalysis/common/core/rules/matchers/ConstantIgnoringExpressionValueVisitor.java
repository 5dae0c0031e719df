/*
 * Visitor base that drops every constant; visit(Constant) is final, so subclasses handle only the
 * other callbacks.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;

public abstract class ConstantIgnoringExpressionValueVisitor implements IExpressionValueVisitor {

	@Override
	public final void visit(Constant constant) {
		// do nothing		
	}

}
