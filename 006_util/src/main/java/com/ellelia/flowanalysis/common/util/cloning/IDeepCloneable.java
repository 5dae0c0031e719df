package com.ellelia.flowanalysis.common.util.cloning;

import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * This is an interface for all entities that are deep cloneable. Although Cloneable interface does not declare any methods it's
 * highly recommended that you implement {@link #deepClone(IdentityHashMap)} that accepts an identity map of objects already cloned. This
 * will prevent from infinite loop when cloning complex objects with circular references between them.
 */
public interface IDeepCloneable extends Cloneable {

    /**
     * Clones given object together with objects referenced from it. In clones we should have exactly the same links between objects
     * and nodes as in original object.
     * 
     * @param clones identity map that stores clones of objects already cloned, cannot be null
     * @return deep copy of the object
     * @throws CloneNotSupportedException
     */
    public abstract IDeepCloneable deepClone(final IdentityHashMap clones) throws CloneNotSupportedException;

}
