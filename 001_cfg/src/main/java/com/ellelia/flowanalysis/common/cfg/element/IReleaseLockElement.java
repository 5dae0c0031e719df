/*
 * Marks a synchronization element at which a lock is released.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface IReleaseLockElement extends ISynchElement {

	
}
