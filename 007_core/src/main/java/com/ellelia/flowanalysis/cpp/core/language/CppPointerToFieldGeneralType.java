/*
 * Models a C++ pointer-to-data-member type such as int Foo::*. getPtrToField reads the
 * pointer-to-member variant of a parsed type and builds a CppPointerToFieldModelType. That model
 * holds one synthetic, unnamed method: its return type is the member's type wrapped as a pointer,
 * and its single parameter, named #target, is a pointer to the owning class. getName reads that
 * method back to print the type when no concrete member is pointed at. processElement writes the
 * model under the Method and SuperTypes keys, and the creation-processor constructors read the
 * same keys back to rebuild it.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.models.util.LanguageModelUtils;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;

public class CppPointerToFieldGeneralType extends CppMemberPointerGeneralType<IModelField> {

    private static final long serialVersionUID = -1152510320388729135L;

    /**
     * Empty constructor; CppPointerToFieldModelType passes a fresh instance of it to its
     * superclass.
     */
    public CppPointerToFieldGeneralType() {
    }

    public CppPointerToFieldGeneralType( ILanguageElementCreationProcessor elementCreationProcessor, String sKey ) {
        super( elementCreationProcessor, sKey );
    }

    /**
     * Builds the general type for a parsed pointer-to-member type, throwing LanguageModelException
     * when the type has no pointer-to-member variant. The model it creates has no supertypes and a
     * null pointed member, so its getName takes the synthetic path and prints the member type and
     * the class.
     */
    public static CppSimpleGeneralType getPtrToField( EdgWrappers.IEdgType type, ParseContext context ) throws LanguageModelException {
        IModelGeneralType[] aMethodParameterTypes;
        IModelGeneralType methodReturnType;
        long methodFlags;
        IModelGeneralType pointerToClassOfWhichAMember;
        EdgWrappers.IEdgTypeVariantPtrToMember pointer = type.getPtr_to_member();
        if (pointer == null) {
            throw new LanguageModelException("Null pointer");
        }
        // Both the class and the member type are wrapped as pointers, so getName later calls
        // getElementType on each to reach the class and the member type themselves.
        pointerToClassOfWhichAMember = CppGeneralTypeFactory.getPointerBasedOnType(pointer.getClass_of_which_a_member(), context);
        aMethodParameterTypes = new IModelGeneralType[] { pointerToClassOfWhichAMember };
        methodReturnType = CppGeneralTypeFactory.getPointerBasedOnType(pointer.getType(), context);
        methodFlags = 65L;
        
        // methodFlags becomes the synthetic method's flags once the model constructor ORs in the
        // synthetic, artificial and C++ linkage bits; the last argument leaves the pointed member
        // null.
        return new CppPointerToFieldModelType( context
                                             , methodReturnType
                                             , aMethodParameterTypes
                                             , new String[] { "#target" }
                                             , methodFlags
                                             , AbstractCppModelType.EMPTY
                                             , 33L
                                             , null ).toGeneralType();
    }

    public static class CppPointerToFieldModelType extends CppMemberPointerModelType<IModelField> {

        private static final long serialVersionUID = 1677685905661682423L;

        /**
         * This initializer is overwritten in both constructors; in the parse-time one it becomes
         * the ids of the given supertypes.
         */
        private IModelId<AbstractCppModelType>[] _superTypesIds = ModelIdFactory.getArrayOfModelIdentifiers(new AbstractCppModelType[0]);
        /**
         * Id of the single synthetic method; getName, getMethods, calculateUniqueKey and
         * processElement all resolve it through getModel or getId.
         */
        private final IModelId<ICppModelMethod> _methodId;


        public CppPointerToFieldModelType(ParseContext context,
                IModelGeneralType returnType,
                IModelGeneralType[] aParameterTypes,
                String[] asParameterNames, long methodFlags,
                AbstractCppModelType[] superTypes, long flags, IModelField pointed ) {
            // super must run first, because the synthetic method below takes
            // toGeneralType().getSimpleType() as its last argument, which relies on the general
            // type handed to super here.
            super( context, new CppPointerToFieldGeneralType(), flags, pointed );
            _superTypesIds = ModelIdFactory.getArrayOfModelIdentifiers( superTypes );
            // anonymous fake method that carries the member's type and its owner class as first parameter
            _methodId = ModelIdFactory.getModelIdentifier( new CppMethodRealDecorator( new NamedCppMethod( null,
                    returnType,
                    "", //$NON-NLS-1$ 
                    null,
                    aParameterTypes,
                    asParameterNames,
                    methodFlags | UFlags.L_FLAG_SYNTHETIC | UFlags.L_FLAG_ARTIFICIAL | UFlags.L_FLAG_CPP_LINKAGE,
                    null, toGeneralType().getSimpleType() ) ) );
        }

        public CppPointerToFieldModelType(ILanguageElementCreationProcessor  elementCreationProcessor, String sKey ) {
            super( elementCreationProcessor, sKey );
            // Reads the Method and SuperTypes keys that processElement writes; renaming a key on
            // only one side breaks restoring.
            _methodId = elementCreationProcessor.getModel( "Method" ); //$NON-NLS-1$
            _superTypesIds = elementCreationProcessor.getModelsArray( "SuperTypes" ); //$NON-NLS-1$
        }

        @Override
        public void processElement( ILanguageElementProcessor languageElementProcessor ) {
            super.processElement( languageElementProcessor );
            // The method is stored by id and also pushed onto the processing stack, so the method
            // itself is processed as well and the id can be resolved on reload.
            languageElementProcessor.processString( "Method", _methodId.getId() ); //$NON-NLS-1$
            languageElementProcessor.addToProcessingStack( _methodId.getModel() );
            LanguageModelUtils.processArrayOfLangModels( languageElementProcessor, "SuperTypes", getSupertypes() ); //$NON-NLS-1$
        }

        @Override
        public String getName() {
            // A concrete member gives a name like &count; otherwise the name is built from the
            // synthetic method's types.
            if( getPointedMember() != null ) {
                return "&" + getPointedMember().getName(); //$NON-NLS-1$
            }
            ICppModelMethod method = _methodId.getModel();
            // The return type is the pointer made in getPtrToField, so its element type is the
            // member's type; a missing element type prints as unknown.
            IModelGeneralType elementType = method.getReturnGeneralType().getElementType();
         
            String sName = (elementType != null) ? elementType.getName() : "unknown"; //$NON-NLS-1$

            // Take an int member of a class Foo, assuming appendGeneralType writes Foo. The result
            // is int Foo::*: the element name, then a space unless the return type is by
            // reference, then the class, then ::*.
            StringBuilder result = new StringBuilder(sName);
            
            if (!method.getReturnGeneralType().isByRef()){
                result.append(' ');
            }
            
            IModelGeneralType[] fakeMethodParameterTypes = method.getParameterGeneralTypes();
            
            // Index 0 is the #target parameter, a pointer to the owning class, so its element type
            // is the class itself.
            UCppModelElementName.appendGeneralType( result, fakeMethodParameterTypes[0].getElementType() );
            result.append("::*"); //$NON-NLS-1$
            return result.toString();
        }

        @Override
        public IModelType[] getSupertypes() {
            // Resolves each stored id to its model; the result array is sized to the id count.
            return LanguageModelUtils.arrayOfIdentifiersToListOfModels( _superTypesIds ).toArray( new AbstractCppModelType[ _superTypesIds.length ] );
        }

        @Override
        public IModelMethod[] getMethods() {
            // The synthetic method is the only method this type reports.
            return new IModelMethod[] { _methodId.getModel() };
        }

        @Override
        protected String calculateUniqueKey() {
            // The inherited key, the synthetic method's identifier and a hash of the supertype ids
            // are joined and then hashed, so the member type, the class and the supertypes all
            // feed into the key.
            StringBuilder sb = new StringBuilder( super.calculateUniqueKey() );
            sb.append( _methodId.getModel().getIdentifier() );
            sb.append( LangKeyGenUtil.hashLanguageElementsIdsArray( _superTypesIds ) );
            return LangKeyGenUtil.hashLanguageElement( sb.toString() );
        }
    }
}
