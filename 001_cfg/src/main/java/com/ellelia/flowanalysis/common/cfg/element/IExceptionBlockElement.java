/*
 * Anything that can report the exception block enclosing it.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface IExceptionBlockElement {

	public IExceptionBlock getContainingBlock();
}
