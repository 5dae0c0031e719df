/*
 * Builds method CFG ids of the form Type.method#version from the method's owner, its name and the
 * graph's CFG version string.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.util.text.UString;

/**
 * Provides identifiers for MethodCfg objects built from the method name
 * and the CFG version.
 */
public class CfgVersionMethodIdProvider implements IMethodCfgIdProvider {

    /**
     * Forbidden characters are removed only from the version part. Without a declaring type, the
     * id starts directly with the method name. The method is synchronized, though the class keeps
     * no fields.
     */
    @Override
    public synchronized String getId(IMethodCfg graph) {
        IModelMethod method = graph.getMethod();
        IModelType declaringType = method.getDeclaringType();
        StringBuilder sbFullName = new StringBuilder();
        if(declaringType != null) {
            sbFullName.append(declaringType.getTypeQualifiedName()).append(".");
        }
        sbFullName.append(method.getName());
        return sbFullName + "#" + UString.removeFileForbiddenCharacters(graph.getCfgVersion());
    }

}
