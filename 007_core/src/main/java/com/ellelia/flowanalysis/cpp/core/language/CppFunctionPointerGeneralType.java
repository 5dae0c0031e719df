/*
 * Builds the general types for C++ pointers to functions and pointers to member functions from the
 * parser's type records. Both factory methods read the routine variant, collect return and
 * parameter types through MethodInfo and get flags from createMethodFlags. They then build a model
 * type and return its general type. getPtrToMember also resolves the owning class and adds it as
 * an extra first parameter.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.parser.EdgWrappers;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.xtest.common.UArrays;

public class CppFunctionPointerGeneralType extends CppMemberPointerGeneralType<ICppModelMethod> {
	
	private static final long serialVersionUID = 2921484933532021594L;

    /**
     * No-argument constructor that CppFunctionPointerModelType passes to its own super constructor
     * when it builds a new pointer type.
     */
    CppFunctionPointerGeneralType() {
    	super();
    }
    
	/**
	 * Rebuilds the general type from data stored under the key sKey.
	 */
	public CppFunctionPointerGeneralType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
        super(elementCreationProcessor, sKey);
    }
	
	/**
	 * Produces a plain function pointer type with no pointed method (null) and no super types
	 * (EMPTY), so the model type names itself by its signature rather than by a target.
	 */
	public static CppSimpleGeneralType get(EdgWrappers.IEdgType edgType, ParseContext context)
            throws LanguageModelException{
         EdgWrappers.IEdgTypeVariantRoutine routine= edgType.getRoutine();
         final MethodInfo info= new MethodInfo(routine, false, context);
         long iMethodFlags = createMethodFlags(routine);

        return new CppFunctionPointerModelType(context, info._returnType,
                                               info._aParameterTypes, info._asParameterNames, iMethodFlags,
                                               AbstractCppModelType.EMPTY, 
                                               33L, 
                                               null).toGeneralType();
    }
	
	public static CppSimpleGeneralType getPtrToMember(EdgWrappers.IEdgType edgType, ParseContext context)
            throws LanguageModelException {
        EdgWrappers.IEdgTypeVariantPtrToMember ptrToMember = edgType.getPtr_to_member();
        // A type record without a pointer-to-member variant cannot be modelled, so it fails here
        // before any class or routine is read.
        if (ptrToMember == null)
            throw new LanguageModelException("Null pointer");
        
        // The owning class is turned into a pointer type, because that pointer becomes the leading
        // parameter of the resulting method signature.
        IModelGeneralType classType=
            CppGeneralTypeFactory.getPointerBasedOnType(ptrToMember.getClass_of_which_a_member(), context);
        EdgWrappers.IEdgTypeVariantRoutine routine= ptrToMember.getType().getRoutine();

        // The routine comes from the member's own type, not from edgType.
        final MethodInfo info= new MethodInfo(routine, false, context);
        long iMethodFlags = createMethodFlags(routine);

        // the pointer to the owning class becomes the leading "#target" parameter
        return new CppPointerToMethodModelType(context, info._returnType,
                                               UArrays.prepend(classType, info._aParameterTypes),
                                               UArrays.prepend("#target", info._asParameterNames),
                                               iMethodFlags,
                                               AbstractCppModelType.EMPTY, 
                                               33L, 
                                               null).toGeneralType();
    }
	
    /**
     * Starts from a fixed base value and only ever adds flags. A null routine or missing extra
     * info leaves 65L unchanged, while a routine declared with an ellipsis yields 65L |
     * L_FLAG_VARARGS.
     */
    private static long createMethodFlags(EdgWrappers.IEdgTypeVariantRoutine routine) {
        long iMethodFlags=65L;
        if ( routine != null ) {
            EdgWrappers.IEdgRoutineTypeSupplement routineInfo=routine.getExtra_info();
            if ( routineInfo != null && routineInfo.getHas_ellipsis()  ) {
                // variadic routine
                iMethodFlags |= UFlags.L_FLAG_VARARGS;
            }
        }
        
        return iMethodFlags;
    }
}
