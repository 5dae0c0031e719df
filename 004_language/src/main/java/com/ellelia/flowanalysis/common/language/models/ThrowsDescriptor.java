/*
 * Records the exception type names a modeled method can throw, under the THROWS_MODEL aspect. Two
 * descriptors are equal when their names form the same set, so order and repeats are ignored: [A,
 * B, A] equals [B, A].
 */
package com.ellelia.flowanalysis.common.language.models;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ThrowsDescriptor extends AbstractModelDescriptor {

    private final String[] _asThrownTypes;

    public ThrowsDescriptor(String[] asThrownTypes) {
        _asThrownTypes = asThrownTypes;
    }

    @Override
    public ModelAspectId getModelAspectId() {
        return ModelAspectId.THROWS_MODEL;
    }

    public String[] getThrownTypes() {
        return _asThrownTypes;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }
        return getThrownTypesSet().equals(((ThrowsDescriptor) obj).getThrownTypesSet());
    }

    @Override
    public int hashCode() {
        return getThrownTypesSet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("throws").append(": ");
        buf.append(Arrays.asList(_asThrownTypes));
        return buf.toString();
    }

    /**
     * Built anew on each call from the stored array, so equals and hashCode always reflect its
     * current contents; a null array makes them throw NullPointerException.
     */
    private Set<String> getThrownTypesSet() {
        return new HashSet<String>(Arrays.asList(_asThrownTypes));
    }

}
