/*
 * Resolves method info and keyed model properties for a given model method; property keys and
 * values are untyped.
 */
package com.ellelia.flowanalysis.common.cfg.methodinfo.provider;

import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public interface IMethodInfoProvider {

    IMethodInfo getMethodInfo(IModelMethod method);

    Object getModelProperty(IModelMethod method, Object propertyKey);
}
