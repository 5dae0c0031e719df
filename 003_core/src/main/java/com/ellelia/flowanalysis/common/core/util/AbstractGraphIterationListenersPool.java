/*
 * Hands each thread its own graph iteration listener. The subclass's createListener makes it on
 * the thread's first request, and later requests from that thread reuse it. The map is
 * synchronized and keyed by thread identity, and each thread reads and writes only its own entry.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Collections;
import java.util.Map;

public abstract class AbstractGraphIterationListenersPool {
    private final Map<Thread, IGraphIterationListener> _listenersMap = Collections.synchronizedMap(new IdentityHashMap<Thread, IGraphIterationListener>());
    
    
    public final IGraphIterationListener getThreadListener() {
        Thread currentThread = Thread.currentThread();
        IGraphIterationListener result = _listenersMap.get(currentThread);
        if (result == null) {
            result = createListener();
            _listenersMap.put(currentThread, result);
        }
        
        return result;
    }
    
    protected abstract IGraphIterationListener createListener();
}
