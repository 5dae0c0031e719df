/*
 * Stands in for a handler-registration map that knows no registrations. Only the shared INSTANCE
 * exists, because the constructor is private.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.Map;
import java.util.Set;

/**
 * Dummy implementation of the map which knows no handler registrations.
 *
 */
public final class DummyHandlersMap implements IHandlersMap {
	private DummyHandlersMap(){
		
	}

	public Set<IMethodCall> getHandlerRegistrations(String sHandlerType) {
		// Every lookup returns null rather than an empty collection, whether by handler type, by
		// method or by both, so callers must check for null before iterating.
		return null;
	}

	public Map<String, Set<IMethodCall>> getHandlerRegistrations(
			IModelMethod method) {
		return null;
	}

	public Set<IMethodCall> getHandlerRegistrations(IModelMethod method,
			String sHandlerType) {
		return null;
	}
	
	
	public static DummyHandlersMap INSTANCE= new DummyHandlersMap();
}
