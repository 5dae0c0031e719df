/*
 * Callback invoked once per definition being visited.
 */
package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;

public interface IDefinitionVisitor {
	
	void visit(IDefinition definition);

}
