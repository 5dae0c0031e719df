package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.Map;
import java.util.Set;

public interface IHandlersMap {

	/**
	 * @return calls to system API that registers a handler
	 * for specific type.  
	 */
	public Set<IMethodCall> getHandlerRegistrations(String sType);
	
	/**
	 * Returns the handler types registered for the method, each with its registering calls.
	 */
	public Map<String, Set<IMethodCall>> getHandlerRegistrations(IModelMethod method);

	/**
	 * @return calls to system API that registers a handler
	 * for specific type, that is invoked in the specified
	 * method.  
	 */
	public Set<IMethodCall> getHandlerRegistrations(IModelMethod method, String sType);

}
