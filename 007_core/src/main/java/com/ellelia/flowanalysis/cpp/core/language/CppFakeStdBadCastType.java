/*
 * Provides one shared type object named std::bad_cast. Its simple-type slot holds an
 * IncompleteType carrying that name, an empty project and no other details. Setting a project has
 * no effect, and deserialization returns INSTANCE.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.models.IFakeModelElement;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelProject;

/**
 * Fake representation of type std::bad_cast.
 */
public class CppFakeStdBadCastType extends CppSimpleGeneralType implements IFakeModelElement
{
    private static final long serialVersionUID = -4100976419442405553L;

    private CppFakeStdBadCastType()
    {
        // getName is overridden with a constant, so the IncompleteType receives "std::bad_cast"
        // even though it is built inside the constructor.
        getSimpleType().setDecoratedObject(
            new IncompleteType( this,
                                getName(),
                                null,
                                CppModelProject.Factory.getEmptyInstance(),
                                null,
                                null,
                                0L,
                                IModelGeneralType.EMPTY ) );
    }

    @Override
    public String getName()
    {
        return "std::bad_cast";
    }

    protected Object readResolve()
    {
        return INSTANCE;
    }

    /**
     * Left empty, so the type stays tied to the empty project.
     */
    public void setProject( IModelProject project )
    {
        // intentionally empty
    }

    public static CppFakeStdBadCastType INSTANCE = new CppFakeStdBadCastType();
}
