/*
 * Stands in for C++ model elements during repository serialization. On write, each serializable
 * decorator is replaced by a small memento holding a table position: the row is a hash of the
 * wrapped element and the column is its index among elements that share that hash. On read,
 * mementos become decorators whose wrapped objects are filled in once their row has been loaded.
 * Rows live in an in-memory table and are written to and read from the language persistent cache,
 * one record per hash key. Writing or reading a row can call back into this policy, so markers for
 * the current row plus two queues defer nested work until the outer call finishes.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.incremental;

import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.language.IModelElement;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.AbstractCppModelType;
import com.ellelia.flowanalysis.cpp.core.language.CppEnumDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppEnumType;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;
import com.ellelia.flowanalysis.cpp.core.language.CppMethodRealDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppModelTypeDecorator;
import com.ellelia.flowanalysis.cpp.core.language.CppSimpleGeneralType;
import com.ellelia.flowanalysis.cpp.core.language.CppTypeComparator;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.api.IDecoratorForSerializableObject;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFile;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.cache.UUnique;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.cpp.util.MultiMap;
import com.ellelia.xtest.cpp.util.string.IStringConstants;
import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class CppSerializationPolicy implements ISerializationPolicy {

    /**
     * Rows keyed by element hash; each row lists distinct elements with that hash, and an
     * element's position in the list is the column stored in its memento.
     */
    private final Map<Integer, ArrayList<Object>>   _elementsTable = new HashMap<>();
    /**
     * Decorator per table position, so every memento for the same position resolves to the same
     * decorator instance until clearElementsTable.
     */
    private final Map<TablePosition, IDecoratorForSerializableObject> _wrappersCache = new HashMap<>();
    /**
     * Positions resolved since the last objectsRestored whose decorators still wait for their
     * wrapped object.
     */
    private final Set<TablePosition>                _fetchedElements = new HashSet<>();
    /**
     * Rows requested while another row was being retrieved; drained by fetchRow.
     */
    private final Set<Integer>                      _fetchQueue = new HashSet<>();
    /**
     * Rows whose write was requested while another row was being written; drained by store.
     */
    private final Set<Integer>                      _storeQueue = new HashSet<>();
    /**
     * Key of the row storeSingleRow is writing, or null; replaceObject and store use it to detect
     * calls made from inside that write.
     */
    private Integer                                 _currentlyStoredRow = null;
    private Integer                                 _currentlyFetchedRow = null;
    /**
     * Copy of the row being written, extended with elements that join that row during its own
     * write; storeSingleRow writes it next and puts it into the table.
     */
    private ArrayList<Object>                       _fakeRow = null;

    private final CppLanguagePersistentCache        _langCache;
    private final Object                            _syncObject = new Object();
    /**
     * Files seen by replaceObject, kept in first-seen order for storeUnits.
     */
    private final Set<CppModelFile>                 _units = new LinkedHashSet<>();

    public CppSerializationPolicy( CppLanguagePersistentCache cache ) {
        _langCache = cache;
    }

    /**
     * Logs how many rows have each size (in verbose mode, also the rows themselves) and then drops
     * all rows, decorators and recorded files.
     */
    public void clearElementsTable() {
        Logger.INSTANCE.debug( () -> {
            synchronized( _syncObject ) {
                // The TreeMap keeps sizes ascending, so a row holding 3 elements is counted under
                // key 3 and the report lists sizes from small to large.
                MultiMap<Integer, List<Object>> sizeMap = new MultiMap<>( new TreeMap<>() );
                for( List<Object> row : _elementsTable.values() ) {
                    sizeMap.add( row.size(), row );
                }
                StringBuilder result = new StringBuilder( "Distribution in C++ Language API elements table:" );
                for( Map.Entry<Integer, Set<List<Object>>> entry : sizeMap.entrySet() ) {
                    result.append( IStringConstants.LINE_SEPARATOR ).append( '\t' ).append( entry.getValue().size() ).append( " records of size " ).append(
                            entry.getKey() );
                }
                if( FALoggingOptions.INSTANCE.isDebugVerboseLogging() ) {
                    @SuppressWarnings( "unchecked" )
                    Map.Entry<Integer, Set<List<Object>>>[] entries = sizeMap.entrySet().toArray( new Map.Entry[sizeMap.entrySet().size()] );
                    /* dump maximum number of 222 entries */
                    int number = 222;
                    // Walks from the largest size down over at most 222 sizes; size-1 rows hold no
                    // hash collisions and are not dumped.
                    for( int i = entries.length - 1; i >= 0 && i >= entries.length - number; i-- ) {
                        Map.Entry<Integer, Set<List<Object>>> entry = entries[i];
                        if( !entry.getKey().equals( 1 ) ) {
                            result.append( IStringConstants.LINE_SEPARATOR ).append( "Dumping all records of size " ).append( entry.getKey() ).append( ':' );
                            for( Object item : entry.getValue() ) {
                                result.append( IStringConstants.LINE_SEPARATOR ).append( item );
                            }
                        }
                    }
                }
                return result.toString();
            }
        } );
        synchronized( _syncObject ) {
            _elementsTable.clear();
            _wrappersCache.clear();
            _units.clear();
        }
    }

    /**
     * Runs replaceObject again for each recorded file not yet marked serialized, which writes its
     * row and marks it; the first failure is logged and ends the loop.
     */
    public void storeUnits() {
        try {
            for( CppModelFile unit : _units ) {
                if( !unit.isSerialized() ) {
                    replaceObject( unit );
                }
            }
        } catch( Exception e ) {
            Logger.INSTANCE.warn( "Can't serialize units", e );
        }
    }

    /**
     * Write-side hook: a decorator becomes a memento for its wrapped object, and any other object
     * is returned unchanged; a decorator wrapping null logs an error and yields null.
     */
    public Object replaceObject( Object obj ) throws IOException {
        if( obj instanceof IDecoratorForSerializableObject ) {
            IDecoratorForSerializableObject decorator = (IDecoratorForSerializableObject) obj;
            Object storedObject = decorator.getDecoratedObject();
            if( storedObject == null ) {
                Logger.INSTANCE.error( "Trying to serialize null decorated with " + obj.getClass().getName() );
                return null;
            }
            Integer hashObject = UInteger.get( elementHashCode( storedObject ) );
            int index;
            synchronized( _syncObject ) {
                ArrayList<Object> row = fetchRow( hashObject );
                // A result equal to the row size means the element is not yet in the row.
                index = getElementIndexInTheRow( storedObject, row );
                if( index == row.size() ) {
                    // This row is being written right now, so new elements go into a copy that
                    // storeSingleRow writes afterwards; since the copy starts as the row, an index
                    // found in it matches the column the element will have once the copy replaces
                    // the row.
                    if( hashObject.equals( _currentlyStoredRow ) ) {
                        if( _fakeRow == null ) {
                            _fakeRow = new ArrayList<>();
                            _fakeRow.addAll( row );
                        }
                        index = getElementIndexInTheRow( storedObject, _fakeRow );
                        if( index == _fakeRow.size() ) {
                            _fakeRow.add( storedObject );
                            _wrappersCache.put( new TablePosition( hashObject, index ), decorator );
                        }
                    } else {
                        // Appends the element; its column is the old size, e.g. a row of 2
                        // elements gives column 2.
                        row.add( storedObject );
                        _wrappersCache.put( new TablePosition( hashObject, index ), decorator );
                        store( hashObject, row );
                    }
                }
                if( decorator instanceof CppModelFile ) {
                    CppModelFile file = (CppModelFile) decorator;
                    _units.add( file );
                    // Re-stores the row when the table holds a different but equal instance at
                    // that column, or when the file is not yet marked serialized; the index check
                    // skips a column that exists only in the fake row.
                    if( ( index != row.size() ) && ( ( storedObject != row.get( index ) ) || !file.isSerialized() ) ) {
                        row.set( index, storedObject );
                        store( hashObject, row );
                        file.setSerialized( true );
                    }
                }
            }
            // Types other than those handled by createMementoForObject yield a null memento.
            return createMementoForObject( hashObject, index, storedObject );
        }
        return obj;
    }

    /**
     * Read-side hook: a memento becomes a decorator, cached by position so shared references stay
     * shared; a new decorator starts empty and gets its wrapped object when its row is fetched and
     * objectsRestored runs.
     */
    public Object resolveObject( Object obj ) throws IOException {
        if( obj instanceof CppLanguageElementMemento ) {
            final CppLanguageElementMemento memento = (CppLanguageElementMemento) obj;
            final TablePosition position = memento.getTablePosition();
            synchronized( _syncObject ) {
                Object wrapper = _wrappersCache.get( position );
                if( wrapper != null ) {
                    return wrapper;
                }
                final IDecoratorForSerializableObject result = memento.createDecorator();
                _fetchedElements.add( position );
                _wrappersCache.put( position, result );
                // If the same row is already being retrieved, nothing is queued, because the outer
                // fetchRow runs objectsRestored after that retrieval.
                enqueueRowForFetch( UInteger.get( position.row() ) );
                return result;
            }
        }
        return obj;
    }

    public void close() {
        _langCache.close();
    }

    /**
     * The first pass gives every pending decorator its element from the table; the second, run
     * only after all are filled, swaps each type for the general type factory's instance and
     * writes it back into the row so later lookups see it, and registers enums.
     */
    private void objectsRestored() {
        for( TablePosition position : _fetchedElements ) {
            IDecoratorForSerializableObject decorator = _wrappersCache.get( position );
            // A missing row or out-of-range column leaves the decorator with null.
            decorator.setDecoratedObject( fetchElementFromMemoryCache( position ) );
        }
        for( TablePosition position : _fetchedElements ) {
            IDecoratorForSerializableObject decorator = _wrappersCache.get( position );
            if( decorator instanceof CppModelTypeDecorator ) {
                CppModelTypeDecorator typeDecorator = (CppModelTypeDecorator) decorator;
                CppSimpleGeneralType cachedType = CppGeneralTypeFactory.getSimpleGeneralType(
                        typeDecorator.toGeneralType() );
                typeDecorator.setDecoratedType( cachedType.getSimpleType().getDecoratedType() );
                updateElementInMemoryCache( position, typeDecorator.getDecoratedObject() );
            }
            if( decorator instanceof CppEnumDecorator ) {
                CppGeneralTypeFactory.cacheEnum( (CppEnumDecorator) decorator );
            }
        }
        _fetchedElements.clear();
    }

    /**
     * Linear scan with objectEquals; returns the row size when nothing matches, which callers use
     * as the column for an append.
     */
    private static int getElementIndexInTheRow( Object element, List<Object> elements ) {
        final int elementsCount = elements.size();
        int i;
        for( i = 0; i < elementsCount && !objectEquals( element, elements.get( i ) ); i++ ) {
            /* looking for same element */
        }
        return i;
    }

    private void updateElementInMemoryCache( TablePosition position, Object newInstance ) {
        final List<Object> result = _elementsTable.get( position.row() );
        if( result != null ) {
            // A missing row leaves the table unchanged.
            result.set( position.column(), newInstance );
        }
    }

    private Object fetchElementFromMemoryCache( TablePosition position ) {
        final List<Object> result = _elementsTable.get( position.row() );
        if( result == null ) {
            return null;
        }
        int index = position.column();
        return ( ( index >= 0 ) && ( index < result.size() ) ) ? result.get( index ) : null;
    }

    /**
     * Outside any retrieval the row is fetched at once; during a retrieval of another row it is
     * queued, and during retrieval of this same row it is skipped.
     */
    private void enqueueRowForFetch( Integer key ) {
        if( _currentlyFetchedRow == null ) {
           fetchRow( key ); 
        } else if( !_currentlyFetchedRow.equals( key ) ) {
           _fetchQueue.add( key ); 
        }
    }

    @SuppressWarnings( "unchecked" )
    private ArrayList<Object> fetchSingleRow( Integer keyObject ) {
        ArrayList<Object> result = _elementsTable.get( keyObject );
        if( result == null ) {
            _currentlyFetchedRow = keyObject;
            try {
                result = (ArrayList<Object>) _langCache.retrieve( keyObject );
            } finally {
                _currentlyFetchedRow = null;
            }
            if( result == null ) {
                result = new ArrayList<>( 1 );
            }
            _elementsTable.put( keyObject, result );
        }
        return result;
    }

    /**
     * Retrieval of one row can queue others, so the queue is drained before decorators are
     * restored; this runs even when the row was already in the table.
     */
    private ArrayList<Object> fetchRow( Integer keyObject ) {
        final ArrayList<Object> result = fetchSingleRow( keyObject );
        while( !_fetchQueue.isEmpty() ) {
            fetchSingleRow( UCollection.removeFirst( _fetchQueue ) );
        }
        objectsRestored();
        return result;
    }

    /**
     * During another row's write only the key is queued; the outer call later writes it with the
     * row as then found in the table.
     */
    private void store( Integer recordKey, ArrayList<Object> elements ) {
        if( _currentlyStoredRow != null ) {
            _storeQueue.add( recordKey );
            return;
        }
        storeSingleRow( recordKey, elements );
        while( !_storeQueue.isEmpty() ) {
            final Integer nextKey = UCollection.removeFirst( _storeQueue );
            ArrayList<Object> row = fetchRow( nextKey );
            storeSingleRow( nextKey, row );
        }
    }

    private void storeSingleRow( Integer recordKey, ArrayList<Object> elements ) {
        _currentlyStoredRow = recordKey;
        try {
            // Writes the row, then, if replaceObject grew a fake row during that write, writes the
            // fake row as the new content and puts it in the table; repeats until a write adds
            // nothing.
            do {
                _langCache.store( elements, recordKey );
                if( _fakeRow == null ) {
                    break;
                }
                elements = _fakeRow;
                _elementsTable.put( recordKey, elements );
                _fakeRow = null;
            } while( true );
        } finally {
            _currentlyStoredRow = null;
        }
    }

    /**
     * Identity first; two distinct model types never count as equal here, so each type instance
     * gets its own column, and other objects are compared with UUnique.equals.
     */
    private static boolean objectEquals( Object self, Object other ) {
        if( self == other ) {
            return true;
        }
        if( ( self instanceof IModelType ) && ( other instanceof IModelType ) ) { 
            debugAssertTypesEqual( self, other );
            return false;
        }
        return UUnique.equals( self, other );
    }

    private static void debugAssertTypesEqual( Object self, Object other ) {
        // In verbose mode, types the full comparator judges equal are reported, since equal types
        // should be one shared instance.
        if( FALoggingOptions.INSTANCE.isDebugVerboseLogging() && CppTypeComparator.FULL_COMPARATOR.compare( (IModelType) self, (IModelType) other ) ) {
            ParasoftRuntimeException.handleException( Logger.INSTANCE,
                  new IllegalStateException( "Two types are not cached: " + self + " id = "
                          + System.identityHashCode( self ) + ' ' + self.getClass().getName() + ' ' + other
                          + " id = " + System.identityHashCode( other ) + ' ' + other.getClass().getName() ) );
        }
    }

    /**
     * For model elements the key sums the UUnique hash, the class name hash, and either the object
     * hash (methods) or the identifier hash; the int sum may wrap, which only changes the key;
     * other objects use their own hashCode.
     */
    private static int elementHashCode( Object object ) {
        if( object instanceof IModelElement ) {
            return UUnique.hashCode( object ) + object.getClass().getName().hashCode()
                    + ( ( object instanceof IModelMethod ) ? object.hashCode()
                            : ( (IModelElement) object ).getIdentifier().hashCode() );
        }
        return object.hashCode();
    }

    private static Object createMementoForObject( int hashCode, int index, Object object ) {
        if( object instanceof AbstractCppModelType ) {
            return new CppModelTypeDecoratorMemento( hashCode, index );
        } else if( object instanceof ICppModelMethod ) {
            return new CppMethodMemento( hashCode, index );
        } else if( object instanceof CppModelFile ) {
            CppModelFile file = (CppModelFile) object;
            return new CppFileMemento( hashCode, index, file.getIdentifier() );
        } else if( object instanceof CppEnumType ) {
            return new CppEnumMemento( hashCode, index );
        }
        return null;
    }

    /**
     * Serialized form of a replaced element: only hash and index are written, and the subclass
     * decides which empty decorator to build on read.
     */
    private abstract static class CppLanguageElementMemento implements Serializable {

        private static final long serialVersionUID = 2921484933532021594L;

        private final int _hashCode;
        private final int _index;

        public CppLanguageElementMemento( int hashCode, int index ) {
            _hashCode = hashCode;
            _index = index;
        }

        public TablePosition getTablePosition() {
            return new TablePosition( _hashCode, _index );
        }

        protected abstract IDecoratorForSerializableObject createDecorator();

        @Override
        public String toString() {
            return "Memento #" + _hashCode + ' ' + _index;
        }
    }

    private static class CppEnumMemento extends CppLanguageElementMemento {

        private static final long serialVersionUID = -5028131859767308489L;

        public CppEnumMemento( int hashCode, int index ) {
            super( hashCode, index );
        }

        @Override
        protected IDecoratorForSerializableObject createDecorator() {
            return new CppEnumDecorator( null );
        }
    }

    private static class CppModelTypeDecoratorMemento extends CppLanguageElementMemento {

        private static final long serialVersionUID = 7496170166641811928L;

        public CppModelTypeDecoratorMemento( int hashCode, int index ) {
            super( hashCode, index );
        }

        @Override
        protected IDecoratorForSerializableObject createDecorator() {
            return new CppModelTypeDecorator( null );
        }
    }

    private static class CppMethodMemento extends CppLanguageElementMemento {

        private static final long serialVersionUID = 9020879377627077563L;

        public CppMethodMemento( int hashCode, int index ) {
            super( hashCode, index );
        }

        @Override
        protected IDecoratorForSerializableObject createDecorator() {
            return new CppMethodRealDecorator( null );
        }
    }

    private static class CppFileMemento extends CppLanguageElementMemento {

        private static final long serialVersionUID = -5035194807359416622L;

        /**
         * The file identifier travels with the memento so the decorator comes from the file
         * factory instead of being created empty.
         */
        private String _file;

        public CppFileMemento( int hashCode, int index, String file ) {
            super( hashCode, index );
            _file = file;
        }

        @Override
        protected IDecoratorForSerializableObject createDecorator() {
            return CppModelFileFactory.getFile( _file );
        }
    }

    /**
     * Row and column of an element; key for the decorator cache and the set of pending positions.
     */
    private static class TablePosition {

        private final int _row;
        private final int _column;

        public TablePosition( int row, int column ) {
            _row = row;
            _column = column;
        }

        public int row() {
            return _row;
        }

        public int column() {
            return _column;
        }

        @Override
        public boolean equals( Object obj ) {
            return ( obj instanceof TablePosition ) && ( _row == ( (TablePosition) obj )._row )
                    && ( _column == ( (TablePosition) obj )._column );
        }

        @Override
        public int hashCode() {
            // XOR of row and column, e.g. row 5 and column 1 give 4.
            return _row ^ _column;
        }
    }
}
