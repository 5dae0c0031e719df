/*
 * Marker that joins ILValue without adding members of its own.
 */
package com.ellelia.flowanalysis.common.cfg.expression;

public interface ISimpleLValue extends ILValue {

}
