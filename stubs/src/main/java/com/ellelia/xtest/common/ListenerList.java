// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

/**
 * Thread-safe list of listeners. A listener is held once (compared by identity); {@link #getListeners()}
 * returns a snapshot, so listeners added while the snapshot is walked do not change it.
 */
public class ListenerList {

  private static final Object[] _EMPTY = new Object[0];

  private volatile Object[] _listeners = _EMPTY;

  public synchronized void add(Object listener) {
    if (listener == null) {
      throw new IllegalArgumentException("null listener"); //$NON-NLS-1$
    }
    for (Object present : _listeners) {
      if (present == listener) {
        return;
      }
    }
    Object[] newListeners = new Object[_listeners.length + 1];
    System.arraycopy(_listeners, 0, newListeners, 0, _listeners.length);
    newListeners[_listeners.length] = listener;
    _listeners = newListeners;
  }

  /**
   * @return the registered listeners in the order they were added; the array is never changed later
   */
  public Object[] getListeners() {
    return _listeners;
  }
}
