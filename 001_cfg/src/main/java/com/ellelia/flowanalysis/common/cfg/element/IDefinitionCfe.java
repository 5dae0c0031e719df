/*
 * Joins the definition view with a single-successor flow element.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface IDefinitionCfe extends ISimpleFlowElement, IDefinition{
	
}
