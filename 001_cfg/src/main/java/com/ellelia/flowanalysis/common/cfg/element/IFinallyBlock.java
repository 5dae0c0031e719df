/*
 * Marker type for the finally block that belongs to a try.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface IFinallyBlock extends ITrySubordinateBlock{

}
