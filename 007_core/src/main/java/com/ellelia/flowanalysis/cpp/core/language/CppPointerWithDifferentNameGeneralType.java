/*
 * A pointer general type whose name is its pointee's name, so it prints just as its element type
 * does.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;

public class CppPointerWithDifferentNameGeneralType extends CppPointerGeneralType {

    private static final long serialVersionUID = -8052484311048883476L;

    @Override
    public String getName() {
        // Throws if the element type is null.
        return getElementType().getName();
    }

    public CppPointerWithDifferentNameGeneralType( IModelGeneralType elementType ) {
        super( elementType );
    }

    public CppPointerWithDifferentNameGeneralType( ILanguageElementCreationProcessor  elementCreationProcessor, String sKey ) {
        super( elementCreationProcessor, sKey );
    }
}
