package com.ellelia.flowanalysis.common.util;

import java.util.Collection;
import java.util.Map;

public class UCollections {
    
    /**
     * Does provided collection contain any elements.
     * 
     * @param c Collection to be checked.
     * @return <code>true</code> if collection is null or empty.
     */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * Does provided map contain any elements.
     * 
     * @param m Map to be checked.
     * @return <code>true</code> if map is null or empty.
     */
    public static boolean isEmptyMap(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /**
     * Checks if two collection contain the same elements.
     * Element order is not taken into account.
     * 
     * @param <T> Type
     * @param first collection
     * @param second collection
     * @return
     * <code>true</code> if two provided collection contain same elements,
     * <code>false</code> in all other cases.
     */
    public static <T> boolean containsTheSameElements(Collection<T> first, Collection<T> second) {
        // Null never matches, not even another null collection.
        if(first == null || second == null) {
            return false;
        }
        
        // Containment is checked both ways and counts are ignored, so [a, a, b] and [a, b] count
        // as equal.
        for(final T element : first) {
            if(!second.contains(element)) {
                return false;
            }
        }
    
        for(final T element : second) {
            if(!first.contains(element)) {
                return false;
            }
        }
    
        return true;
    }

}
