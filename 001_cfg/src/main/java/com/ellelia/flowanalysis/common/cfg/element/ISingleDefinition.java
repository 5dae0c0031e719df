/*
 * Definition node that exposes the one variable it defines.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.expression.ILValue;

public interface ISingleDefinition extends IDefinitionCfe {
	
	public ILValue getDefinedVariable();

}
