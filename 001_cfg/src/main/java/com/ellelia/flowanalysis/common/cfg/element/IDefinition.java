/*
 * Definition view of a node: the variables it defines, the whole defining expression, its simple
 * value parts, and the flow node holding it.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.id.IIdentifiable;

public interface IDefinition extends IIdentifiable {

	public static final IDefinition[] EMPTY = new IDefinition[0];
	
	public ILValue[] getDefinedVariables();
	
	public IExpression getDefiningExpression();
	
	public ISimpleExpression[] getDefiningValues();
	
	public IControlFlowElement getCfgElement();
	
}
