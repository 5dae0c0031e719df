/*
 * Static helper that turns a collection of model methods into an ICppModelMethod array.
 */
package com.ellelia.flowanalysis.cpp.core.language.utils;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;

import java.util.Collection;

public class UCppModelMethod {

    private UCppModelMethod() {
    }


    /**
     * An empty collection gets the shared EMPTY array; otherwise toArray throws
     * ArrayStoreException if any element is not an ICppModelMethod.
     */
    public static ICppModelMethod[] toArray(Collection<? extends IModelMethod> methods) {
        int size = methods.size();
        return size == 0 ? ICppModelMethod.EMPTY : methods.toArray(new ICppModelMethod[size]);
    }
}
