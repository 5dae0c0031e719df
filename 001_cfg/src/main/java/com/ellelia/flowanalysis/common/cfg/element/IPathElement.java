/*
 * Element that can appear on an execution path: it points back to its flow graph node, reports the
 * types it may throw and accepts path visitors.
 */
package com.ellelia.flowanalysis.common.cfg.element;

import com.ellelia.flowanalysis.common.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.flowanalysis.common.cfg.id.IIdentifiable;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

public interface IPathElement extends IIdentifiable{

	public IControlFlowElement getCfgElement();
	
	public IModelGeneralType[] getThrownTypes();
	
	public void accept(IPathElementVisitor visitor);
}
