/*
 * Global-variable lookups: the globals a given method accesses, returned as an array, and an
 * expression recorded for a given global.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public interface IGlobalsMap {
	public GlobalVariable[] getAccessedGlobals(IModelMethod method);

    public IExpression getGlobalValue(GlobalVariable globalvalue);

}
