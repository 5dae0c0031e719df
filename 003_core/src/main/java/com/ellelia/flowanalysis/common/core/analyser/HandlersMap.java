/*
 * Read-only lookups of handler registration calls: by handler type across all methods, by method,
 * or by method and type together. All three return the stored sets and maps themselves, not
 * copies.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class HandlersMap implements IHandlersMap, Serializable {

	private static final long serialVersionUID = 42279584639848760L;

	private final Map<String, Set<IMethodCall>> _handlers;
	private final Map<IModelMethod, Map<String, Set<IMethodCall>>> _handlersForMethod;

	public HandlersMap(Map<String, Set<IMethodCall>> handlers, Map<IModelMethod, Map<String, Set<IMethodCall>>> handlersForMethod) {
		_handlers = handlers;
		_handlersForMethod = handlersForMethod;
	}

	public Set<IMethodCall> getHandlerRegistrations(String sHandlerType) {
		// Null when no registrations of that type were recorded.
		return _handlers.get(sHandlerType);
	}

	public Map<String, Set<IMethodCall>> getHandlerRegistrations(IModelMethod method) {
		// Null for a method with no recorded registrations.
		return _handlersForMethod.get(method);
	}

	public Set<IMethodCall> getHandlerRegistrations(IModelMethod method, String sHandlerType) {
		Map<String, Set<IMethodCall>> registrations = _handlersForMethod.get(method);
		// Null when either the method or, within it, the handler type is missing.
		return registrations == null ? null : registrations.get(sHandlerType);
	}
}
