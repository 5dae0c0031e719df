/*
 * Wraps a CppEnumType so that enum types take part in building derived types. It lazily creates
 * and caches the pointer, reference, const, volatile, atomic, array and typedef types built on the
 * enum, each with this decorator as its base. Each cache is an IModelId holder or a map of
 * holders, and an entry is rebuilt whenever its holder is missing or yields no model. Equality and
 * hashing pass through to the wrapped CppEnumType, so two decorators around equal enums are
 * interchangeable as map keys.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.PrimitiveGeneralType;
import com.ellelia.flowanalysis.common.language.PrimitiveGeneralTypeDecorator;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.cpp.core.language.api.IDecoratorForSerializableObject;

import java.util.HashMap;
import java.util.Map;

public class CppEnumDecorator extends PrimitiveGeneralTypeDecorator implements IDecoratorForSerializableObject
{
    private static final long serialVersionUID = -1665597414972308908L;

    /**
     * These transient maps are not serialized, so they are null after deserialization and are
     * created again on first use.
     */
    private transient Map<Integer,IModelId<IModelGeneralType>> _arrayTypesIds = null;
    private transient Map<String,IModelId<IModelGeneralType>> _typedefsIds = null;

    /**
     * Field initializers do not run when a Serializable object is read back, so these holders are
     * null after deserialization; each getter below checks for null before using its holder.
     */
    private transient IModelId<IModelGeneralType> _pointerTypeId = ModelIdFactory.getModelIdentifier( (IModelGeneralType)null );
    private transient IModelId<IModelGeneralType> _byRefTypeId = ModelIdFactory.getModelIdentifier( (IModelGeneralType)null );
    private transient IModelId<IModelGeneralType> _constTypeId = ModelIdFactory.getModelIdentifier( (IModelGeneralType)null );
    private transient IModelId<IModelGeneralType> _volatileTypeId = ModelIdFactory.getModelIdentifier( (IModelGeneralType)null );
    private transient IModelId<IModelGeneralType> _atomicTypeId = ModelIdFactory.getModelIdentifier( (IModelGeneralType)null );

    public CppEnumDecorator( PrimitiveGeneralType proxyObject )
    {
        super( proxyObject );
    }

    public CppEnumDecorator( ILanguageElementCreationProcessor elementCreationProcessor, String sKey )
    {
        super( elementCreationProcessor, sKey );
    }

    /**
     * Throws ClassCastException if the wrapped object is a PrimitiveGeneralType other than
     * CppEnumType.
     */
    @Override
    public CppEnumType getDecoratedObject()
    {
        return (CppEnumType)getDecorated();
    }

    @Override
    public void setDecoratedObject( Object object )
    {
        this.setDecorated( (PrimitiveGeneralType)object );
    }

    public PrimitiveGeneralType getImplementation()
    {
        return this.getDecoratedObject().getImplementation();
    }

    @Override
    public boolean isVoid()
    {
        return false;
    }

    @Override
    public synchronized IModelGeneralType getArrayType( int[] aDimensions )
    {
        if( _arrayTypesIds == null ) {
            _arrayTypesIds = new HashMap<Integer,IModelId<IModelGeneralType>>();
        }
        // The map is handed to CppArrayGeneralType, which looks up and stores the array types
        // built on this base.
        return CppArrayGeneralType.getArrayType( this, _arrayTypesIds, aDimensions );
    }

    @Override
    public synchronized IModelGeneralType getPointerType()
    {
        // The holder is rebuilt when it is null or no longer yields a model; the reference, const,
        // volatile and atomic getters follow the same pattern.
        if( _pointerTypeId == null || null == _pointerTypeId.getModel() ) {
            _pointerTypeId = ModelIdFactory.getModelIdentifier( new CppPointerGeneralType( this ) );
        }
        return _pointerTypeId.getModel();
    }

    @Override
    public synchronized IModelGeneralType getByRefType()
    {
        if( _byRefTypeId == null || null == _byRefTypeId.getModel() ) {
            _byRefTypeId = ModelIdFactory.getModelIdentifier( new CppByRefModelGeneralType( this ) );
        }
        return _byRefTypeId.getModel();
    }

    @Override
    public synchronized IModelGeneralType getConstType()
    {
        if( _constTypeId == null || null == _constTypeId.getModel() ) {
            _constTypeId = ModelIdFactory.getModelIdentifier( new ConstModelGeneralType( this ) );
        }
        return _constTypeId.getModel();
    }

    @Override
    public synchronized IModelGeneralType getVolatileType()
    {
        if( _volatileTypeId == null || null == _volatileTypeId.getModel() ) {
            _volatileTypeId = ModelIdFactory.getModelIdentifier( new VolatileModelGeneralType( this ) );
        }
        return _volatileTypeId.getModel();
    }

    @Override
    public synchronized IModelGeneralType getAtomicType()
    {
        if( _atomicTypeId == null || null == _atomicTypeId.getModel() ) {
            _atomicTypeId = ModelIdFactory.getModelIdentifier( new AtomicModelGeneralType( this ) );
        }
        return _atomicTypeId.getModel();
    }

    @Override
    public synchronized IModelGeneralType getTypedef( String sName )
    {
        if( _typedefsIds == null ) {
            _typedefsIds = new HashMap<String,IModelId<IModelGeneralType>>();
        }
        // Typedefs are cached per name; for example, a second call with "color_t" returns the
        // first TypedefGeneralType as long as its holder still yields it.
        IModelId<IModelGeneralType> result = _typedefsIds.get( sName );
        if( result != null && result.getModel() != null ) {
            return result.getModel();
        }
        TypedefGeneralType typedef = new TypedefGeneralType( this, sName );
        _typedefsIds.put( sName, ModelIdFactory.getModelIdentifier( typedef ) );
        return typedef;
    }

    @Override
    public int hashCode()
    {
        return this.getDecoratedObject().hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj instanceof CppEnumDecorator ) {
            // Only another decorator can be equal; comparing a decorator with a bare CppEnumType
            // gives false.
            return this.getDecoratedObject().equals( ( (CppEnumDecorator)obj).getDecoratedObject() );
        }
        return false;
    }
}
