/*
 * Describes a C++ enum by its name, its optional declaring type or package, and the primitive type
 * it is stored as. Instances come only from the static get methods, which return the enum wrapped
 * in a new CppEnumDecorator. Const, volatile, atomic and typedef variants must be requested
 * through that decorator; this class throws if asked for them directly. Signedness and language
 * dialect are taken from the underlying primitive type. The same four values drive equality,
 * hashing, the unique key and the processElement output, and the creation-processor constructor
 * reads them back under matching keys.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.PrimitiveGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackage;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.cpp.util.IConstants;
import com.ellelia.xtest.cpp.util.UObject;

public final class CppEnumType extends PrimitiveGeneralType
{
    private static final long serialVersionUID = -251079853196355298L;

    /**
     * The name is not final because readResolve re-interns it after deserialization.
     */
    private String _name;

    /**
     * Each reference is held through an IModelId holder; either declaring holder may wrap null
     * when the corresponding get overload passed no owner.
     */
    private final IModelId<IModelGeneralType> _declaringTypeId;
    private final IModelId<IModelPackage> _declaringPackageId;

    /**
     * Underlying primitive type of the enum.
     */
    private final IModelId<PrimitiveGeneralType> _implementationId;

    private CppEnumType(
        String name,
        IModelGeneralType declaringType,
        IModelPackage declaringPackage,
        PrimitiveGeneralType implementation )
    {
        // The name is interned weakly, so enums sharing a name share one string.
        _name = UString.weakIntern( name );
        _declaringTypeId = ModelIdFactory.getModelIdentifier( declaringType );
        _declaringPackageId = ModelIdFactory.getModelIdentifier( declaringPackage );
        _implementationId = ModelIdFactory.getModelIdentifier( implementation );
    }

    /**
     * Rebuilds an enum from the keys written by processElement: Name, DeclaringPackage,
     * DeclaringType and Implementation.
     */
    public CppEnumType( ILanguageElementCreationProcessor elementCreationProcessor, String sKey )
    {
        super( elementCreationProcessor, sKey );
        _name = elementCreationProcessor.getString( "Name" );
        _declaringPackageId = elementCreationProcessor.getModel( "DeclaringPackage" );
        _declaringTypeId = elementCreationProcessor.getModel( "DeclaringType" );
        _implementationId = elementCreationProcessor.getModel( "Implementation" );
    }

    public PrimitiveGeneralType getImplementation()
    {
        return _implementationId.getModel();
    }

    @Override
    public boolean isUnsigned()
    {
        // For example, an enum implemented as unsigned int reports unsigned.
        return _implementationId.getModel().isUnsigned();
    }

    @Override
    public int[] getDimensions()
    {
        return IConstants.EMPTY_INT_ARRAY;
    }

    public IModelGeneralType getDeclaringType()
    {
        return _declaringTypeId.getModel();
    }

    public IModelPackage getDeclaringPackage()
    {
        return _declaringPackageId.getModel();
    }

    @Override
    public IModelGeneralType getTypedef( String sName )
    {
        // Derived types are cached on CppEnumDecorator, which uses itself as their base, so asking
        // the bare enum for one fails.
        throw new IllegalStateException( "Decorator of this type should be used as base for new type." );
    }

    @Override
    public ILanguageDialect getLanguageDialect()
    {
        return _implementationId.getModel().getLanguageDialect();
    }

    @Override
    public IModelGeneralType getConstType()
    {
        throw new IllegalStateException( "Decorator of this type should be used as base for new type." );
    }

    @Override
    public IModelGeneralType getNonConstType()
    {
        // The enum carries no qualifier, so there is no unqualified form to return; the volatile
        // and atomic counterparts below behave the same way.
        return null;
    }

    @Override
    public IModelGeneralType getVolatileType()
    {
        throw new IllegalStateException( "Decorator of this type should be used as base for new type." );
    }

    @Override
    public IModelGeneralType getNonVolatileType()
    {
        return null;
    }

    @Override
    public IModelGeneralType getAtomicType()
    {
        throw new IllegalStateException( "Decorator of this type should be used as base for new type." );
    }

    @Override
    public IModelGeneralType getNonAtomicType()
    {
        return null;
    }

    public IModelGeneralType getTypedefBaseType()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four values that equals compares, which keeps hashCode consistent with
        // equals.
        return UArrays.hashCode( new Object[] {
            _declaringTypeId.getModel(),
            _declaringPackageId.getModel(),
            _name,
            _implementationId.getModel()
        } );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof CppEnumType ) ) {
            return false;
        }
        CppEnumType other = (CppEnumType)obj;
        // The declaring type and package may be null and are compared in a null-tolerant way; the
        // name and implementation are expected to be non-null.
        return this._name.equals( other._name )
            && UObject.equals( _declaringTypeId.getModel(), other._declaringTypeId.getModel() )
            && UObject.equals( _declaringPackageId.getModel(), other._declaringPackageId.getModel() )
            && _implementationId.getModel().equals( other._implementationId.getModel() );
    }

    /**
     * Each overload leaves any owner it does not take as null. Every call builds a new enum and
     * decorator, and equal arguments yield equal decorators.
     */
    public static CppEnumDecorator get( String name, IModelGeneralType declaringType,
        CppPrimitiveGeneralType implementation )
    {
        return get0( name, declaringType, null, implementation );
    }

    public static CppEnumDecorator get( String name, CppModelPackage declaringPackage,
        CppPrimitiveGeneralType implementation )
    {
        return get0( name, null, declaringPackage, implementation );
    }

    public static CppEnumDecorator get( String name, CppPrimitiveGeneralType implementation )
    {
        return get0( name, null, null, implementation );
    }

    private static CppEnumDecorator get0( String name, IModelGeneralType declaringType, CppModelPackage declaringPackage,
        CppPrimitiveGeneralType implementation )
    {
        return new CppEnumDecorator( new CppEnumType( name, declaringType, declaringPackage, implementation ) );
    }

    protected Object readResolve()
    {
        // Field deserialization bypasses the weak interning done in the constructor, so it is
        // reapplied here.
        _name = UString.weakIntern( _name );
        return this;
    }

    @Override
    public void processElement( ILanguageElementProcessor languageElementProcessor )
    {
        super.processElement( languageElementProcessor );
        languageElementProcessor.processString( "Name", _name );
        // Each holder is written as its id and its model is queued for processing, so the owning
        // package, owning type and implementation are processed as well.
        languageElementProcessor.processString( "DeclaringPackage", _declaringPackageId.getId() );
        languageElementProcessor.addToProcessingStack( _declaringPackageId.getModel() );
        languageElementProcessor.processString( "DeclaringType", _declaringTypeId.getId() );
        languageElementProcessor.addToProcessingStack( _declaringTypeId.getModel() );
        languageElementProcessor.processString( "Implementation", _implementationId.getId() );
        languageElementProcessor.addToProcessingStack( _implementationId.getModel() );
    }

    @Override
    protected String calculateUniqueKey()
    {
        // The key is the base key followed by the package id, name, declaring type id and
        // implementation id, then hashed. Enums with the same name in different scopes therefore
        // get different keys.
        StringBuilder sb = new StringBuilder( super.calculateUniqueKey() );
        sb.append( _declaringPackageId.getId() );
        sb.append( _name );
        sb.append( _declaringTypeId.getId() );
        sb.append( _implementationId.getId() );
        return LangKeyGenUtil.hashLanguageElement( sb.toString() );
    }
}
