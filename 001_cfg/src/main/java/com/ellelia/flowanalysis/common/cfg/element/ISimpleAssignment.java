/*
 * Path element that assigns a value to exactly one variable.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface ISimpleAssignment extends ISingleDefinition, IPathElement {
}
