/*
 * Scope boundary at which a variable visibility scope closes.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface IScopeEnd extends IScopeBoundary {

}
