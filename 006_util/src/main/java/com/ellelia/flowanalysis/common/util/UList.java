package com.ellelia.flowanalysis.common.util;

import java.util.Iterator;
import java.util.List;

/**
 * Utility methods for lists.
 */
public final class UList {

    private UList() {
    }

    /**
     * Compares two lists in lexicographic order: elements are compared pairwise in list order and
     * the first difference decides; when one list is a prefix of the other, the shorter list comes
     * first.
     *
     * @param first list to compare
     * @param second list to compare
     * @return negative, zero or positive as <code>first</code> is less than, equal to or greater
     *         than <code>second</code>
     */
    public static <T extends Comparable<? super T>> int compare(List<T> first, List<T> second) {
        Iterator<T> firstIt = first.iterator();
        Iterator<T> secondIt = second.iterator();
        while (firstIt.hasNext() && secondIt.hasNext()) {
            // The element of the first list decides by its compareTo, so [1, 3] against [1, 2, 9]
            // is positive at the second pair.
            int result = firstIt.next().compareTo(secondIt.next());
            if (result != 0) {
                return result;
            }
        }
        // All paired elements are equal, so the size decides: [1, 2] comes before [1, 2, 3].
        return Integer.compare(first.size(), second.size());
    }
}
