/*
 * Provider that ignores its argument: every method maps to EmptyMethodInfo.EMPTY, which reports
 * regular, and every model property lookup yields null.
 */
package com.ellelia.flowanalysis.common.cfg.methodinfo.provider;

import com.ellelia.flowanalysis.common.cfg.methodinfo.EmptyMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public class DummyMethodInfoProvider implements IMethodInfoProvider {

    /**
     * Stateless, so this single instance can be shared.
     */
    public static final IMethodInfoProvider INSTANCE = new DummyMethodInfoProvider();

    public IMethodInfo getMethodInfo(IModelMethod method) {
        return EmptyMethodInfo.EMPTY;
    }

    public Object getModelProperty(IModelMethod method, Object propertyKey) {
        return null;
    }
}
