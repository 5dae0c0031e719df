/*
 * Symbol table of one method's simple lvalues, which also gives the regions of its returned value,
 * actual parameters and target object.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueTable;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public interface IMethodVariables extends ISimpleLValueTable {

	IModelMethod getMethod();

	Region getReturnedRegion();
	
	Region[] getActualParameterRegions();
	
	Region getTargetObjectRegion();
	
}
