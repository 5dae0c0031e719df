/*
 * A general type that stands for a named C++ type, such as a class, by wrapping a
 * CppModelTypeDecorator stored by id. Its name, project, type arguments and hash entity all come
 * from that decorator. It reports itself as simple, with no element, no component and no
 * dimensions. processElement writes the decorator id under SimpleType, the key the
 * creation-processor constructor reads back.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.xtest.common.cache.IUnique;
import com.ellelia.xtest.cpp.util.IConstants;

import java.io.Serializable;

public class CppSimpleGeneralType
extends AbstractCppGeneralType
implements Serializable, IUnique {

    private static final long serialVersionUID = 6107482556707074554L;

    private final IModelId<CppModelTypeDecorator> _simpleTypeId;

    public CppSimpleGeneralType() {
        _simpleTypeId = ModelIdFactory.getModelIdentifier( new CppModelTypeDecorator( null ) );
    }

    public CppSimpleGeneralType( ILanguageElementCreationProcessor elementCreationProcessor, String sKey ) {
        super( elementCreationProcessor, sKey );
        // Must read the same SimpleType key that processElement writes.
        _simpleTypeId = elementCreationProcessor.getModel( "SimpleType" ); //$NON-NLS-1$
    }

    @Override
    public IModelGeneralType[] getTypeArguments() {
        return _simpleTypeId.getModel().getTypeArguments();
    }

    @Override
    public IModelGeneralType getComponentType() {
        return null;
    }

    @Override
    public int[] getDimensions() {
        // Returns the shared empty array rather than null, so callers can loop over it directly.
        return IConstants.EMPTY_INT_ARRAY;
    }

    @Override
    public IModelGeneralType getElementType() {
        return null;
    }

    /**
     * The hash entity comes from the wrapped decorator, not from this wrapper.
     */
    public Object getHashEntity() {
        return _simpleTypeId.getModel().getHashEntity();
    }

    @Override
    public String getName() {
        // The fully qualified name, for example ns::Foo for a class Foo in namespace ns.
        return getSimpleType().getFullyQualifiedName();
    }

    @Override
    public IModelProject getProject() {
        return getSimpleType().getProject();
    }
    
    @Override
    public final CppModelTypeDecorator getSimpleType() {
        return _simpleTypeId.getModel();
    }
    
    @Override
    public boolean isArray() {
        return false;
    }

    @Override
    public boolean isByRef() {
        return false;
    }

    @Override
    public boolean isPointer() {
        return false;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    @Override
    public boolean isSimple() {
        return true;
    }
    
    public static final CppSimpleGeneralType[] EMPTY = new CppSimpleGeneralType[0];

    @Override
    public void processElement( ILanguageElementProcessor languageElementProcessor ) {
        super.processElement( languageElementProcessor );
        languageElementProcessor.processString( "SimpleType", _simpleTypeId.getId() ); //$NON-NLS-1$
        // The decorator is pushed for processing too, so it can be restored from the id written
        // above.
        languageElementProcessor.addToProcessingStack( _simpleTypeId.getModel() );
    }

    @Override
    protected String calculateUniqueKey() {
        StringBuilder sb = new StringBuilder( super.calculateUniqueKey() );
        // Only the decorator id is added to the inherited key, so wrappers holding the same
        // decorator id get the same key.
        sb.append( _simpleTypeId.getId() );
        return LangKeyGenUtil.hashLanguageElement( sb.toString() );
    }

    @Override
    public boolean isIntersectionType() {
        return false;
    }
}
