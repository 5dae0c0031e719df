/*
 * Call-graph queries over model methods: calls made to a method, the methods calling a method,
 * candidate targets of a call given as IMethodCall or CallTarget, and all methods.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.util.List;

public interface IMethodCallGraph {

	public List<IMethodCall> getMethodCallsToMethod(IModelMethod method);

	public IModelMethod[] getMethodsCallingMethod(IModelMethod overridenMethod);

	public IModelMethod[] getPossibleCallTargets(IMethodCall methodCall);

	public IModelMethod[] getPossibleCallTargets(CallTarget call);

	public List<IModelMethod> getMethods();
}
