/*
 * Base for C++ primitive general types, caching the types derived from them. The by-reference,
 * pointer, const, volatile and atomic variants are made once per instance in initializeFields.
 * Typedefs and array types are made on request and kept in maps, each guarded by locking the map
 * itself. Every cache is transient; both constructors build it, and readObject rebuilds it after
 * Java deserialization.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.PrimitiveGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppLanguage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class CppPrimitiveGeneralType extends PrimitiveGeneralType {

    private static final long serialVersionUID = 851554584333849867L;

    /**
     * These ids are not serialized; initializeFields recreates them instead of reading them back.
     */
    private transient IModelId<IModelGeneralType> _byRefType;
    private transient IModelId<IModelGeneralType> _pointerType;
    private transient IModelId<IModelGeneralType> _constType;
    private transient IModelId<IModelGeneralType> _volatileType;
    private transient IModelId<IModelGeneralType> _atomicType;
    /**
     * Maps a typedef name to its id; every read and write happens inside a synchronized block on
     * this map.
     */
    private transient Map<String , IModelId<IModelGeneralType>> _typedefs;
    /**
     * Array types keyed by Integer in whatever way CppArrayGeneralType.getArrayType chooses,
     * filled while this map is locked.
     */
    private transient Map<Integer, IModelId<IModelGeneralType>> _arrayTypes;


    protected CppPrimitiveGeneralType() {
        initializeFields();
    }

    public CppPrimitiveGeneralType( ILanguageElementCreationProcessor  elementCreationProcessor, String sKey ) {
        super( elementCreationProcessor, sKey );
        initializeFields();
    }
    
    @Override
    public final IModelGeneralType getTypedef( String sName ) {
        // An entry is reused only if its id still resolves to a model; otherwise a new
        // TypedefGeneralType replaces it. Repeated calls with one name therefore return the same
        // object while it stays resolvable.
        synchronized( _typedefs ) {
            IModelId<IModelGeneralType> result = _typedefs.get( sName );
            if( result != null && result.getModel() != null ) {
                return result.getModel();
            }
           
            TypedefGeneralType typedef = new TypedefGeneralType( this, sName );
            _typedefs.put( sName, ModelIdFactory.getModelIdentifier( (IModelGeneralType)typedef ) );
            return typedef;
        }
    }
    
    /**
     * Unlike getTypedef this never creates an entry. It returns null for an unknown name, and may
     * also return null when the stored id no longer resolves.
     */
    public final IModelGeneralType getTypedefIfExists( String sName ) {
        synchronized( _typedefs ) {
            IModelId<IModelGeneralType> modelGeneralTypeId = _typedefs.get( sName );
            if( modelGeneralTypeId != null ) {
                return modelGeneralTypeId.getModel();
            }
            return null;
        }
    }

    public IModelGeneralType getTypedefBaseType() {
        return null;
    }
    
    @Override
    public final IModelGeneralType getByRefType() {
        return _byRefType.getModel();
    }

    @Override
    public final IModelGeneralType getConstType() {
        return _constType.getModel();
    }

    @Override
    public final IModelGeneralType getNonConstType() {
        // The non-const, non-volatile and non-atomic getters return null here, whereas the
        // qualified ones return cached wrappers around this type.
        return null;
    }

    @Override
    public final IModelGeneralType getVolatileType() {
        return _volatileType.getModel();
    }

    @Override
    public final IModelGeneralType getNonVolatileType() {
        return null;
    }

    @Override
    public final IModelGeneralType getAtomicType() {
        return _atomicType.getModel();
    }

    @Override
    public final IModelGeneralType getNonAtomicType() {
        return null;
    }

    @Override
    public final IModelGeneralType getPointerType() {
        return _pointerType.getModel();
    }

    @Override
    public final IModelGeneralType getArrayType( int[] aDimensions ) {
        // Locking the map keeps concurrent requests from racing inside
        // CppArrayGeneralType.getArrayType.
        synchronized( _arrayTypes ) {
            return CppArrayGeneralType.getArrayType( this, _arrayTypes, aDimensions );
        }
    }

    @Override
    public final ILanguageDialect getLanguageDialect() {
        return CppLanguage.get();
    }
    
    /**
     * Java deserialization hook: after the default fields are read, the transient caches are
     * rebuilt. Without it the cached getters would fail on a null field.
     */
    private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        initializeFields();
    }

    private void initializeFields() {
        // Each wrapper receives this as its element, so the variants are tied to this instance.
        _byRefType = ModelIdFactory.getModelIdentifier( new CppByRefModelGeneralType( this ) );
        _pointerType = ModelIdFactory.getModelIdentifier( new CppPointerGeneralType( this ) );
        _constType = ModelIdFactory.getModelIdentifier( new ConstModelGeneralType( this ) );
        _volatileType = ModelIdFactory.getModelIdentifier( new VolatileModelGeneralType( this ) );
        _atomicType = ModelIdFactory.getModelIdentifier( new AtomicModelGeneralType( this ) );
        _typedefs = new HashMap<String , IModelId<IModelGeneralType>>();
        _arrayTypes = new HashMap<Integer, IModelId<IModelGeneralType>>();
    }
    
    @Override
    protected String calculateUniqueKey() {
        // The name is appended to the inherited key before hashing, so primitives get different
        // keys by name.
        StringBuilder sb = new StringBuilder( super.calculateUniqueKey() );
        sb.append(getName());
        return LangKeyGenUtil.hashLanguageElement( sb.toString() );
    }
}
