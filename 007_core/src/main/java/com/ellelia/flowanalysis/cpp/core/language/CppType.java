/*
 * Models a C++ class type with supertypes, methods and a destructor, all held as model ids and
 * resolved on access. Constructors and the copy constructor are not stored. The first
 * getCopyConstructor call scans the methods and caches both in transient fields; after Java
 * deserialization the constructor array is null again, so the scan runs anew. processElement
 * writes the Destructor, SuperTypes and Methods keys, which the creation-processor constructor
 * reads back. calculateUniqueKey hashes the inherited key together with the supertypes and the
 * method identifiers.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.models.util.LanguageModelUtils;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.language.api.IFieldCreator;
import com.ellelia.flowanalysis.cpp.core.language.filesystem.CppModelPackage;
import com.ellelia.flowanalysis.cpp.core.language.utils.UCppModelMethod;

import java.util.ArrayList;
import java.util.Collection;

public class CppType extends PODType {

    private static final long serialVersionUID = -2364106014373846626L;

    private IModelId<AbstractCppModelType>[] _aSuperTypesIds = ModelIdFactory.getArrayOfModelIdentifiers( new AbstractCppModelType[0] );
    private IModelId<ICppModelMethod>[] _aMethodsIds = ModelIdFactory.getArrayOfModelIdentifiers( ICppModelMethod.EMPTY );
    private IModelId<ICppModelMethod> _destructorId = ModelIdFactory.getModelIdentifier( (ICppModelMethod)null );
    /**
     * Null means not yet calculated; ensureConstructorsCalculated fills it on first use.
     */
    private transient IModelId<ICppModelMethod> [] _aConstructorsIds = null;
    /**
     * Id of the copy constructor, or an id of null when none matches; it is meaningful only after
     * ensureConstructorsCalculated has run.
     */
    private transient IModelId<ICppModelMethod> _copyConstructorId = ModelIdFactory.getModelIdentifier( (ICppModelMethod)null );
    
    /**
     * Only the supertypes are stored here; methods start empty and the destructor id holds null
     * until setMethods and setDestructor are called.
     */
    CppType( CppSimpleGeneralType generalType, 
             String strName, String strMangledName, IModelProject project,
             CppModelPackage modelPackage, AbstractCppModelType declaringType, 
             long lFlags, IFieldCreator fieldCreator, 
             AbstractCppModelType[] aSuperTypes,
             IModelGeneralType[] templateArguments ) {
        super( generalType, strName, strMangledName, project, modelPackage, declaringType, lFlags, fieldCreator, templateArguments );
        _aSuperTypesIds = ModelIdFactory.getArrayOfModelIdentifiers( aSuperTypes );
    }
    
    public CppType( ILanguageElementCreationProcessor  elementCreationProcessor, String sKey ) {
        super( elementCreationProcessor, sKey );
        // Restores the keys processElement writes; constructors are not stored and are
        // recalculated on demand.
        _destructorId = elementCreationProcessor.getModel( "Destructor" ); //$NON-NLS-1$
        _aSuperTypesIds = elementCreationProcessor.getModelsArray( "SuperTypes" ); //$NON-NLS-1$
        _aMethodsIds = elementCreationProcessor.getModelsArray( "Methods" ); //$NON-NLS-1$
    }
    
    @Override
	public final IModelMethod getCopyConstructor() {
        // Methods must already be set, because the scan runs once and setMethods does not clear
        // its result.
        ensureConstructorsCalculated();
        return _copyConstructorId.getModel();
    }
    
    @Override
    public final IModelMethod getDestructor() {
        return _destructorId.getModel();
    }
    
    @Override
	public final IModelMethod[] getMethods() {
        return LanguageModelUtils.arrayOfIdentifiersToListOfModels( _aMethodsIds ).toArray( new ICppModelMethod[ _aMethodsIds.length ] );
    }

    @Override
	public final IModelType[] getSupertypes() {
        return LanguageModelUtils.arrayOfIdentifiersToListOfModels( _aSuperTypesIds ).toArray( new AbstractCppModelType[ _aSuperTypesIds.length ] );
    }

    @Override
	final void setMethods( ICppModelMethod[] aMethods ) {
        _aMethodsIds = ModelIdFactory.getArrayOfModelIdentifiers( aMethods );
    }
    
    @Override
	final void setDestructor( ICppModelMethod destructor ) {
        _destructorId = ModelIdFactory.getModelIdentifier( destructor );
    }
    
    /**
     * Synchronized, so concurrent first calls run the scan only once.
     */
    private synchronized void ensureConstructorsCalculated(){
    	if( _aConstructorsIds != null ){
    		return;
    	}
    	_aConstructorsIds = ModelIdFactory.getArrayOfModelIdentifiers( ICppModelMethod.EMPTY );
		Collection< IModelMethod > constructors = new ArrayList<IModelMethod>(_aMethodsIds.length);
		for( int i = 0; i<_aMethodsIds.length;i++ ){
			// Every method id must resolve here; a null model would throw at isConstructor.
			IModelMethod method = (IModelMethod)_aMethodsIds[i].getModel();
			if( method.isConstructor() ){
				constructors.add( method );
			}
		}
		_aConstructorsIds = ModelIdFactory.getArrayOfModelIdentifiers( UCppModelMethod.toArray( constructors ) );
		
        // After Java deserialization this transient field is null, since field initializers do not
        // run then. Setting it here lets getCopyConstructor call getModel even when no constructor
        // matches.
        _copyConstructorId = ModelIdFactory.getModelIdentifier( (ICppModelMethod)null );
        
        // copy constructor: first parameter is a reference to this type, any further ones have defaults
        IModelGeneralType self = toGeneralType();
        for( int i = 0; i < _aConstructorsIds.length; i++ ) {
            ICppModelMethod constructor = _aConstructorsIds[ i ].getModel();
            IModelGeneralType[] aParameterTypes = constructor.getParameterGeneralTypes();
            // For example, Foo(const Foo&) passes with one parameter, and Foo(const Foo&, int = 0)
            // passes through the default-value flag. Foo(int, int) without defaults is skipped.
            if( aParameterTypes.length != 1 ) {
                boolean areParametersAfterFirstHaveDefaultValue = 
                    UFlags.isParametersAfterFirstHaveDefaultValue( constructor.getFlags() );
                if( !areParametersAfterFirstHaveDefaultValue ) {
                    continue;
                }
            }
            IModelGeneralType paramType = aParameterTypes[ 0 ];
            // Foo(Foo*) or Foo(Foo) is skipped here because the first parameter is not a
            // reference.
            if( !paramType.isByRef() ) {
                continue;
            }
            // Const is stripped so that const Foo& and Foo& both compare equal to Foo; the break
            // means the first match wins.
            IModelGeneralType elementType = UModelGeneralType.stripConst( paramType.getElementType() );
            if( CppTypeComparator.BINARY_COMPARATOR.compare( self, elementType ) ) {
                _copyConstructorId = ModelIdFactory.getModelIdentifier( constructor );
                break;
            }
        }
    }
    
    @Override
    public void processElement( ILanguageElementProcessor languageElementProcessor ) {
        super.processElement( languageElementProcessor );
        languageElementProcessor.processString( "Destructor", _destructorId.getId() ); //$NON-NLS-1$
        languageElementProcessor.addToProcessingStack( _destructorId.getModel() );
        // Supertypes and methods are resolved to models before processing, unlike the destructor,
        // which is written by id and pushed for processing.
        LanguageModelUtils.processArrayOfLangModels( languageElementProcessor, "SuperTypes", getSupertypes() ); //$NON-NLS-1$
        LanguageModelUtils.processArrayOfLangModels( languageElementProcessor, "Methods", getMethods() ); //$NON-NLS-1$
    }

    @Override
    protected String calculateUniqueKey() {
        StringBuilder sb = new StringBuilder( super.calculateUniqueKey() );
        sb.append( LangKeyGenUtil.hashLanguageElementsIdsArray( _aSuperTypesIds ) );
        // Method identifiers are taken in array order, each followed by a semicolon, so reordering
        // the methods changes the key.
        for( IModelMethod method : getMethods() ) {
            sb.append( method.getIdentifier() ).append( ";" ); //$NON-NLS-1$
        }
        
        return LangKeyGenUtil.hashLanguageElement( sb.toString() );
    }
}
