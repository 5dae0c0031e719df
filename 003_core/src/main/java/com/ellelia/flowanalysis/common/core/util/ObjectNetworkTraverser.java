/*
 * Walks the objects reachable from a start object breadth-first, calls a listener on each one, and
 * follows that object's instance reference fields only when the listener returns true. Each
 * class's fields are gathered by reflection once, sorted by name and cached. enqueue flattens
 * arrays, maps and collections into their elements instead of visiting the containers. It keeps
 * only objects whose class name starts with the package prefix, and each object at most once by
 * identity. Every traverse call builds a fresh instance, so the queue and visited set are never
 * shared between calls.
 */
package com.ellelia.flowanalysis.common.core.util;

import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.parallel.ConcurrentCache;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Traverses object network using breadth-first search.
 */
public final class ObjectNetworkTraverser {

    public static interface Listener {
        /**
         * Visit the specified object.
         *
         * @param object
         *                   The object to be visited.
         * @return True if search should progress past that object, false otherwise.
         */
        boolean visitObject( Object object );

    }

    /**
     * Pairs that are not both Fields compare as equal. Same-named fields from a class and its
     * superclass also compare 0, and Arrays.sort on objects is stable, so they keep their
     * collection order, subclass first.
     */
    private static class FieldNameComparator implements Comparator {

        @Override
        public int compare( Object o1, Object o2 ) {
            if( o1 instanceof Field && o2 instanceof Field ) {
                Field field1 = (Field)o1;
                Field field2 = (Field)o2;
                return field1.getName().compareTo( field2.getName() );
            }
            return 0;
        }

    }

    /**
     * Maps each Class to its traversable Field array; the WeakHashMap lets a class key be dropped
     * once the class itself is unreachable.
     */
    private static class ClassesToFieldsCache extends ConcurrentCache {

        ClassesToFieldsCache() {
            super( new WeakHashMap() );
        }

        @Override
        protected Object create( Object key ) {
            Class<?> clazz = (Class<?>)key;
            ArrayList<Field> fieldList = new ArrayList<Field>();
            // Climbs the superclass chain up to Object, so inherited fields are followed too;
            // static and transient fields are skipped through the mask.
            do {
                Field[] classFields = clazz.getDeclaredFields();
                for( int i = 0; i < classFields.length; i++ ) {
                    Field field = classFields[i];
                    if( ( field.getModifiers() & _STATIC_OR_TRANSIENT_MASK ) == 0 ) {
                        Class<?> fieldType = field.getType();
                        // ignore primitive fields and arrays of primitive elements
                        if( !fieldType.isPrimitive() &&
                            !( fieldType.isArray() && fieldType.getComponentType().isPrimitive() ) ) {
                            fieldList.add( field );
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }while( clazz != null );
            Field[] fields = fieldList.toArray( new Field[fieldList.size()] );
            // make the fields accessible
            AccessibleObject.setAccessible( fields, true );
            // sort array to ensure traversal order is deterministic
            Arrays.sort( fields, new FieldNameComparator() );
            return fields;
        }

    }

    /**
     * Identity-based, so two equal but distinct objects are both visited, and reference cycles end
     * because an object already seen is not queued again.
     */
    private final Set<Object> _visitedObjects = Collections.newSetFromMap( new IdentityHashMap<>() );

    private final LinkedList<Object> _queue = new LinkedList<Object>();

    private final Listener _listener;

    /**
     * If the start object is null or filtered out by enqueue, the queue stays empty and traverse
     * returns without calling the listener.
     */
    private ObjectNetworkTraverser( Object startingObject, Listener listener ) {
        _listener = listener;
        enqueue( startingObject );
    }

    public static void traverse( Object startingObject, Listener listener ) {
        new ObjectNetworkTraverser( startingObject, listener ).traverse();
    }

    private void traverse() {
        if( _queue.isEmpty() ) {
            return;
        }
        _METER.start();
        // Kept only so that the meter stop can be tagged with the traversal's start object.
        Object startingObject = _queue.getFirst();
        try {
            while( !_queue.isEmpty() ) {
                Object object = _queue.removeFirst();
                // A false answer prunes only this object's fields; objects that were already
                // queued through other paths are still visited.
                if( _listener.visitObject( object ) ) {
                    // object is ok, examine its fields and add to queue
                    for( Field field : (Field[])_CLASSES_TO_FIELDS.get( object.getClass() ) ) {
                        // field.get works on private fields because the cache made every field
                        // accessible; a null or filtered value is dropped inside enqueue.
                        enqueue( field.get( object ) );
                    }
                }
            }
        }catch( Throwable t ) {
            // Any throwable, including one from the listener, ends the whole traversal, and the
            // meter is still stopped in the finally block.
            ParasoftRuntimeException.handleException( Logger.INSTANCE, t );
        }finally {
            _METER.stop( startingObject );
        }
    }

    /**
     * Containers are tested before the package filter, so a java.util list or map reached from a
     * field is still opened. Because containers are never added to the visited set, one reached
     * twice has its elements offered again, and the set then rejects them.
     */
    private final void enqueue( Object object ) {
        if( object == null ) {
            return;
        }
        // includes both arrays and single objects
        Class<?> objectClass = object.getClass();
        if( objectClass.isArray() ) { // ignore arrays of primitive elements
            if( objectClass.getComponentType().isPrimitive() ) {
                return;
            }
            for( Object element : (Object[])object ) {
                enqueue( element );
            }
            return;
        }
        if( object instanceof Map ) {
            Map<Object, Object> map = (Map<Object, Object>)object;
            Iterator<Map.Entry<Object, Object>> iterator = map.entrySet().iterator();
            while( iterator.hasNext() ) {
                Map.Entry<Object, Object> entry = iterator.next();
                enqueue( entry.getKey() );
                enqueue( entry.getValue() );
            }
            return;
        }

        if( object instanceof Collection ) {
            Collection<Object> collection = (Collection<Object>)object;
            Iterator<Object> iterator = collection.iterator();
            while( iterator.hasNext() ) {
                enqueue( iterator.next() );
            }
            return;
        }

        if( objectClass.isPrimitive() ) { // ignore primitive fields
            return;
        }
        // Only classes under the package prefix are visited, which keeps the walk inside this
        // program's own model objects.
        if( !objectClass.getName().startsWith( _PACKAGE_FILTER ) ) { // ignore objects outside of package
            return;
        }
        // add returns false for an object already seen, so each object is queued at most once.
        if( _visitedObjects.add( object ) ) {
            _queue.add( object );
        }
    }

    private static final PerformanceMeter _METER = UProfiler.getMeter( "ObjectNetworkTraverser.traverse" ); //$NON-NLS-1$
    private static final int _STATIC_OR_TRANSIENT_MASK = Modifier.STATIC |
                                                         Modifier.TRANSIENT;
    private static final ClassesToFieldsCache _CLASSES_TO_FIELDS = new ClassesToFieldsCache();

    private static final String _PACKAGE_FILTER = "com.ellelia.flowanalysis";
}
