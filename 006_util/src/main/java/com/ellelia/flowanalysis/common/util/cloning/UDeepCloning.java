package com.ellelia.flowanalysis.common.util.cloning;

import com.ellelia.flowanalysis.common.util.collections.CollectionFactory;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class UDeepCloning {

    private UDeepCloning() {

    }

    /**
     * Copies and clones keys and values from source to target.
     *
     * @param clones identity map that stores clones of objects already cloned, cannot be null
     */
    public static <T, V> void copyValues(final IdentityHashMap clones, final Map<T, V> source, final Map<T, V> target)
        throws CloneNotSupportedException {

        for (Map.Entry<T, V> entry : source.entrySet()) {
            // Keys and values go through tryClone, so entries that are not IDeepCloneable are put
            // into target as the same instances.
            target.put(UDeepCloning.tryClone(clones, entry.getKey()), UDeepCloning.tryClone(clones, entry.getValue()));
        }
    }

    /**
     * Clones {@link MultiMap} along with elements in its sets.
     *
     * @param <T> type of elements stored in sets which are mapped to the keys in multi map
     * @param clones identity map that stores clones of objects already cloned, cannot be null
     * @param source the multi map we are cloning, cannot be null
     * @param capacityReservation how much space should we leave in cloned multi map after completing the operation
     * @param collections collection factory we are using, cannot be null
     * @param keyCloner cloner for keys of the map, cannot be null. See also {@link UDeepCloning.ElementDeepCloner}
     * @return cloned multi map
     * @throws CloneNotSupportedException
     */
    public static <T extends IDeepCloneable, KeyType> MultiMap<KeyType, T> cloneMultiMap(final IdentityHashMap clones,
        final MultiMap<KeyType, T> source, final int capacityReservation, final CollectionFactory collections,
        final ElementCloner<KeyType> keyCloner) throws CloneNotSupportedException {
        // The outer map is sized for the source entries plus the reserved space; each value set is
        // sized to its source set.
        final MultiMap<KeyType, T> target = collections.createMultiMap(source.size() + capacityReservation);

        for (Map.Entry<KeyType, Set<T>> entry : source.entrySet()) {
            final Set<T> value = entry.getValue();
            final Set<T> clonedValue = collections.createSet(value.size());

            for (T element : value) {
                // Sharing the clones map keeps one clone per original across all sets, so shared
                // elements stay shared in the copy.
                clonedValue.add(getClone(clones, element));
            }

            // Keys are cloned with keyCloner; the default ElementCloner returns the key unchanged.
            target.put(keyCloner.cloneElement(clones, entry.getKey()), clonedValue);
        }

        return target;
    }

    /**
     * Copies and clones elements from source to target collection.
     *
     * @param clones identity map that stores clones of objects already cloned, cannot be null
     */
    public static <T extends IDeepCloneable> void copyValues(final IdentityHashMap clones, final Collection<T> source,
        final Collection<T> target) throws CloneNotSupportedException {

        for (T s : source) {
            target.add(getClone(clones, s));
        }
    }

    /**
     * Clones sources and stores them in target array. This method supposes that both arrays have the same length.
     *
     * @param clones identity map that stores clones of objects already cloned, cannot be null
     */
    public static <T extends IDeepCloneable> void copyValues(final IdentityHashMap clones, final T[] aSource, final T[] aTarget)
        throws CloneNotSupportedException {

        for (int i = 0; i < aSource.length; i++) {
            // Assumes aTarget is at least as long as aSource; a shorter target throws
            // ArrayIndexOutOfBoundsException.
            aTarget[i] = getClone(clones, aSource[i]);
        }
    }

    /**
     * Tries to clone given object only if it is deep cloneable (implements {@link IDeepCloneable} interface) and it's not already
     * cloned.
     *
     * @param clones identity map that stores clones of objects already cloned, cannot be null
     * @return clone of object unless the object is not {@link IDeepCloneable} or it was already cloned. When it's not
     *         {@link IDeepCloneable} returns the original object and if it was already cloned returns clone of the object
     */
    public static <T> T tryClone(final IdentityHashMap clones, final T object) throws CloneNotSupportedException {
        // A null object fails instanceof and is returned as it is.
        if (object instanceof IDeepCloneable) {
            return (T) getClone(clones, (IDeepCloneable) object);
        }
        return object;
    }

    /**
     * Clones given object only if it was not already cloned. In such case returns clone of this object.
     *
     * @param clones identity map that stores clones of objects already cloned, cannot be null
     * @return clone of given object, never null
     */
    public static <T extends IDeepCloneable> T getClone(final IdentityHashMap clones, final T source)
        throws CloneNotSupportedException {
        // Lookup is by identity. deepClone is expected to record its clone in clones, or cycles
        // and shared references are cloned again.
        final Object value = clones.get(source);
        // A null source is looked up in clones and then dereferenced, so it throws
        // NullPointerException.
        return value != null ? (T) value : (T) source.deepClone(clones);
    }

    /**
     * @see #getClone(IdentityHashMap, IDeepCloneable)
     */
    public static <T extends IDeepCloneable> T getClone(final T sourceObject) {
        try {
            // Starts a fresh identity map, so the result shares no clones with any other cloning
            // pass.
            return getClone(new IdentityHashMap(), sourceObject);
        }
        catch (CloneNotSupportedException e) {
            throw new DeepCloningException(e);
        }
    }

    /**
     * Adds key-value pairs derived from a pair in the source map to the target map. Uses a cloner (e.g.
     * {@link com.ellelia.flowanalysis.common.util.cloning.UDeepCloning.ElementDeepCloner}) to derive cloned elements or a default
     * cloner ({@link ElementCloner}, i.e. doesn't change elements).
     *
     * @param clones identity map that stores clones of objects already cloned, cannot be null
     */
    public static <T, V> void cloneEntries(final IdentityHashMap clones, final Map<T, V> source, final Map<T, V> target,
        final ElementCloner<T> keyCloner, final ElementCloner<V> valueCloner) throws CloneNotSupportedException {
        for (Map.Entry<T, V> entry : source.entrySet()) {
            target.put(keyCloner.cloneElement(clones, entry.getKey()), valueCloner.cloneElement(clones, entry.getValue()));
        }
    }


    /**
     * Identity cloner: returns the element unchanged, for keys or values that should not be
     * copied.
     */
    public static class ElementCloner<T> {
        /**
         * The default implementation doesn't change <code>source</code>.
         */
        public T cloneElement(@SuppressWarnings("unused") final IdentityHashMap clones, final T source)
            throws CloneNotSupportedException {
            return source;
        }
    }


    /**
     * Clones through the shared clones map so that references between elements are kept in the
     * copy.
     */
    public static class ElementDeepCloner<T extends IDeepCloneable> extends ElementCloner<T> {
        @Override
        public T cloneElement(final IdentityHashMap clones, final T source) throws CloneNotSupportedException {
            return UDeepCloning.getClone(clones, source);
        }
    }
}
