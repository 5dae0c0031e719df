/*
 * Gives a call graph with no edges. Lookups of callers, of calls to a method and of the graph's
 * methods all return empty results, while target resolution relies only on the call itself. Only
 * INSTANCE exists, since the constructor is private.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.Collections;
import java.util.List;

/**
 * Dummy implementation which knows no callers; a call only targets its declared method.
 *
 */
public class DummyMethodCallGraph implements IMethodCallGraph {

	private DummyMethodCallGraph() {
		//Do nothing
	}

	public List<IMethodCall> getMethodCallsToMethod(IModelMethod calledMethod) {
		return Collections.emptyList();
	}

	public IModelMethod[] getMethodsCallingMethod(IModelMethod anotherMethod) {
		return IModelMethod.EMPTY;
	}

	public IModelMethod[] getPossibleCallTargets(IMethodCall methodCall) {
		// Resolves each call to exactly the method the call names, in a new one-element array.
		// Overriding methods are never added as candidates.
		return new IModelMethod[] {methodCall.getTargetMethod()};
	}

	public IModelMethod[] getPossibleCallTargets(CallTarget callTarget) {
		// Works the same way for a CallTarget: the result is always a one-element array holding
		// callTarget.getMethod().
		return new IModelMethod[] {callTarget.getMethod()};
	}

	public List<IModelMethod> getMethods() {
		return Collections.emptyList();
	}
	
	public static final IMethodCallGraph INSTANCE = new DummyMethodCallGraph();
}
