/*
 * Gives each method CFG an id made of its owner's qualified name and the method name, with the
 * characters \ / : * ? " < > | turned into underscores. Repeated ids are numbered: the instance
 * remembers how often each id was issued, keyed through StringIgnoreCase, and appends #n from the
 * second time on. Ids therefore depend on the order of getId calls on one instance.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.xtest.common.text.StringIgnoreCase;

import java.util.HashMap;
import java.util.Map;

public class CounterMethodCfgIdProvider implements IMethodCfgIdProvider {

    private Map<StringIgnoreCase, Integer> _idCounts = new HashMap<StringIgnoreCase, Integer>();
    
    public CounterMethodCfgIdProvider() {}
    
    @Override
    public String getId(IMethodCfg cfg) {
        IModelMethod method = cfg.getMethod();
        
        StringBuilder sbMethodId = new StringBuilder();
        IModelType methodDeclaringType = method.getDeclaringType();    
        // Global methods get the bare method name, with no owner prefix.
        if (!UModelMethod.isGlobalMethod(method)) {
            sbMethodId.append(methodDeclaringType.getTypeQualifiedName());
            sbMethodId.append('.');
        }
        sbMethodId.append(method.getName());
        
        return finalizeId(sbMethodId.toString().replaceAll("[\\\\/:*?\"<>|]", "_")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * The first request returns the wrapped id as is; each later one adds the previous count, so
     * overloads give A.foo, then A.foo#1, then A.foo#2.
     */
    private String finalizeId(String sId) {
        StringIgnoreCase idCandidate = new StringIgnoreCase(sId, true);
        int count = _idCounts.containsKey(idCandidate) ? _idCounts.get(idCandidate) : 0;
        _idCounts.put(idCandidate, Integer.valueOf(count + 1));
        if (count == 0) {
            return idCandidate.getValue();
        } else {
            return idCandidate.getValue() + '#' + count;
        }
    }
}
