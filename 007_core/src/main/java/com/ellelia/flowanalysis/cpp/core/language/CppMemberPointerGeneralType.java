/*
 * Pointer-to-member general type: its pointer type is a CppPointerWithDifferentNameGeneralType,
 * and it reads the pointed member from its decorated model type.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IMemberPointerGeneralType;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMember;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;

public class CppMemberPointerGeneralType<T extends IModelMember> extends CppSimpleGeneralType implements IMemberPointerGeneralType {

    private static final long serialVersionUID = -1592695145444031303L;

    public CppMemberPointerGeneralType() {
        super();
    }

    public CppMemberPointerGeneralType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
        super(elementCreationProcessor, sKey);
    }
    
    @Override
    protected IModelGeneralType createPointerType() {
        return new CppPointerWithDifferentNameGeneralType(this);
    }

    /**
     * The cast requires the decorated type to be a CppMemberPointerModelType. Any other decorated
     * type makes the cast throw ClassCastException.
     */
    @Override
    public IModelMember getPointedMember() {
        return ((CppMemberPointerModelType<T>)getSimpleType().getDecoratedType()).getPointedMember();
    }
}
