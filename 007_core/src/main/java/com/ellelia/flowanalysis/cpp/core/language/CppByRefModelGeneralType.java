/*
 * Models a C++ reference to an element type. It reuses the pointer base class for storage but
 * reports itself as by-reference and not as a pointer. When deserialized, the copy is replaced by
 * the instance that the element type hands out from getByRefType, so each element keeps one shared
 * reference type.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;

public final class CppByRefModelGeneralType extends CppBasePointerGeneralType
{
    private static final long serialVersionUID = -2679471972087409281L;

    public CppByRefModelGeneralType( IModelGeneralType proxyObject )
    {
        super( proxyObject );
    }

    public CppByRefModelGeneralType( ILanguageElementCreationProcessor elementCreationProcessor, String sKey )
    {
        super( elementCreationProcessor, sKey );
    }

    @Override
    public IModelGeneralType getByRefType()
    {
        // Asking this type for its reference form yields this same object.
        return this;
    }

    @Override
    public String getName()
    {
        // For an element type named Color, the name is "Color &".
        return getElementType().getName() + " &";
    }

    @Override
    public boolean isByRef()
    {
        return true;
    }

    @Override
    public boolean isPointer()
    {
        return false;
    }

    protected Object readResolve()
    {
        return readResolveImpl();
    }

    public AbstractCppGeneralType readResolveImpl()
    {
        AbstractCppGeneralType result = (AbstractCppGeneralType)getElementType().getByRefType();
        // When the shared instance has a size of -1, it takes the size carried by this
        // deserialized copy.
        if( result != null && result.getSize() == -1 ) {
            result.setSize( getSize() );
        }
        return result;
    }

    @Override
    public boolean isIntersectionType()
    {
        return false;
    }
}
