/*
 * Marks a synchronization element at which a lock is taken.
 */
package com.ellelia.flowanalysis.common.cfg.element;

public interface IAcquireLockElement extends ISynchElement {
}
