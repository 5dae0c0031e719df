/*
 * Models fixed-point types by four traits read from the parser's type descriptor: precision, fract
 * or accum kind, signedness and saturation. get interns instances in a static cache keyed by those
 * traits, so equal types share one object, and deserialization goes through the same cache.
 * Precision is a parser enum that is written by hand as its integer value, both in Java
 * serialization and in processElement, and read back with swigToEnum. getName builds the type's
 * spelling from the four traits.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;
import com.ellelia.xtest.common.UArrays;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Model representation of fixed point types.
 */
public final class CppFixedPointGeneralType extends CppPrimitiveGeneralType
{
    private static final long serialVersionUID = -6863384791471541468L;

    /**
     * Precision of type.
     */
    private transient EdgWrappers.a_fixed_point_precision_tag _precision;
    /**
     * Together with the other three traits, this flag defines equality, hashing and cache
     * identity.
     */
    private final boolean _isFractType; // fract or accum
    private final boolean _isUnsigned; // signed or unsigned
    private final boolean _isSaturation;

    /**
     * The constructor is private, so outside code gets instances only through get, which interns
     * them.
     */
    private CppFixedPointGeneralType( EdgWrappers.IEdgFixedPointTypeDescr typeDescriptor )
    {
        _precision = typeDescriptor.getPrecision();
        _isFractType = typeDescriptor.getIs_fract_type();
        _isUnsigned = typeDescriptor.getIs_unsigned();
        _isSaturation = typeDescriptor.getSaturating();
    }

    public CppFixedPointGeneralType( ILanguageElementCreationProcessor elementCreationProcessor, String sKey )
    {
        super( elementCreationProcessor, sKey );
        _isFractType = elementCreationProcessor.getBoolean( "FractType" );
        _isUnsigned = elementCreationProcessor.getBoolean( "Unsigned" );
        _isSaturation = elementCreationProcessor.getBoolean( "Saturated" );
        // The precision integer written by processElement is mapped back to the enum here.
        _precision = EdgWrappers.a_fixed_point_precision_tag.swigToEnum( elementCreationProcessor.getInteger( "Precision" ) );
    }

    public static CppFixedPointGeneralType get( EdgWrappers.IEdgType type )
    {
        EdgWrappers.IEdgFixedPointTypeDescr fract = type.getFixed_point();
        // Types that are not fixed-point have no descriptor, and get returns null for them.
        if( fract == null ) {
            return null;
        }
        CppFixedPointGeneralType fractGeneralType = new CppFixedPointGeneralType( fract );
        // A second call with an equal descriptor returns the object cached by the first call, not
        // the newly built one.
        return getCached( fractGeneralType );
    }

    @Override
    public String getName()
    {
        // For example, saturating, unsigned, long precision and fract gives "__sat unsigned long
        // __fixed"; signed, non-saturating accum with neither long nor short precision gives
        // "__accum".
        StringBuilder nameBuilder = new StringBuilder();
        if( _isSaturation ) {
            nameBuilder.append( "__sat " );
        }
        if( _isUnsigned ) {
            nameBuilder.append( "unsigned " );
        }
        if( _precision == EdgWrappers.a_fixed_point_precision_tag.fpp_long ) {
            nameBuilder.append( "long " );
        } else if( _precision == EdgWrappers.a_fixed_point_precision_tag.fpp_short ) {
            nameBuilder.append( "short " );
        }
        nameBuilder.append( _isFractType ? "__fixed" : "__accum" );
        return nameBuilder.toString();
    }

    public EdgWrappers.a_fixed_point_precision_tag getPrecision()
    {
        return _precision;
    }

    public boolean isFractType()
    {
        return _isFractType;
    }

    @Override
    public boolean isUnsigned()
    {
        return _isUnsigned;
    }

    public boolean isSaturation()
    {
        return _isSaturation;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four traits that equals compares, which the cache relies on.
        return UArrays.hashCode( new Object[] { _precision,
                                               Boolean.valueOf( _isFractType ),
                                               Boolean.valueOf( _isUnsigned ),
                                               Boolean.valueOf( _isSaturation ) } );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof CppFixedPointGeneralType ) ) {
            return false;
        }
        CppFixedPointGeneralType fract = (CppFixedPointGeneralType)obj;
        return this._precision == fract._precision
            && this._isFractType == fract._isFractType
            && this._isUnsigned == fract._isUnsigned
            && this._isSaturation == fract._isSaturation;
    }

    /**
     * Empties the cache; after this, get calls start new shared instances.
     */
    static void clear()
    {
        _CACHE.clear();
    }

    private static CppFixedPointGeneralType getCached( CppFixedPointGeneralType fractGeneralType )
    {
        // Returns the object already cached for equal traits; otherwise it stores the argument and
        // returns it.
        CppFixedPointGeneralType prev = _CACHE.get( fractGeneralType );
        if( prev != null ) {
            return prev;
        }
        _CACHE.put( fractGeneralType, fractGeneralType );
        return fractGeneralType;
    }

    /**
     * Must mirror writeObject: the default fields are read first, then the precision integer.
     */
    private void readObject( java.io.ObjectInputStream stream )
        throws java.io.IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        _precision = EdgWrappers.a_fixed_point_precision_tag.swigToEnum( stream.readInt() );
    }

    private void writeObject( java.io.ObjectOutputStream stream )
        throws java.io.IOException
    {
        stream.defaultWriteObject();
        // Precision is transient, so it is written after the default fields as its integer value.
        stream.writeInt( _precision.swigValue() );
    }

    protected Object readResolve()
    {
        return readResolveImpl();
    }

    public CppFixedPointGeneralType readResolveImpl()
    {
        // A deserialized copy is replaced by the cached equal instance, or becomes the cached
        // instance if none exists yet.
        return getCached( this );
    }

    /**
     * Although declared after the methods, the cache is initialized with the class, before any
     * static call can use it.
     */
    private static final Map<CppFixedPointGeneralType,CppFixedPointGeneralType> _CACHE =
        Collections.synchronizedMap( new HashMap<CppFixedPointGeneralType,CppFixedPointGeneralType>() );

    @Override
    public void processElement( ILanguageElementProcessor languageElementProcessor )
    {
        super.processElement( languageElementProcessor );
        // These keys must match the ones read by the creation-processor constructor.
        languageElementProcessor.processBoolean( "FractType", _isFractType );
        languageElementProcessor.processBoolean( "Unsigned", _isUnsigned );
        languageElementProcessor.processBoolean( "Saturated", _isSaturation );
        languageElementProcessor.processInt( "Precision", _precision.swigValue() );
    }

    @Override
    protected String calculateUniqueKey()
    {
        // Precision is part of this key through the name in the base key, so types that differ
        // only in precision get different keys.
        StringBuilder sb = new StringBuilder( super.calculateUniqueKey() );
        sb.append( LangKeyGenUtil.booleanToKey( _isFractType ) );
        sb.append( LangKeyGenUtil.booleanToKey( _isSaturation ) );
        sb.append( LangKeyGenUtil.booleanToKey( _isUnsigned ) );
        return LangKeyGenUtil.hashLanguageElement( sb.toString() );
    }
}
