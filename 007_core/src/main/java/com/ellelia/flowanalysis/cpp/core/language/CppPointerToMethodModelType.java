/*
 * Models a C++ pointer-to-member-function type. It reuses the function-pointer model and changes
 * only how the type is named. The inherited method's first parameter is read as the owning class
 * and the remaining ones as the real parameters.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;
import com.ellelia.xtest.common.UArrays;

public class CppPointerToMethodModelType extends CppFunctionPointerModelType {

    private static final long serialVersionUID = -7475617331178619066L;

    public CppPointerToMethodModelType(ParseContext context,
            IModelGeneralType returnType,
            IModelGeneralType[] aParameterTypes,
            String[] asParameterNames, long methodFlags,
            AbstractCppModelType[] aSuperTypes, long flags, ICppModelMethod pointedMethod ) {
        super( context, returnType, aParameterTypes, asParameterNames, methodFlags, aSuperTypes, flags, pointedMethod );
    }

    public CppPointerToMethodModelType( ILanguageElementCreationProcessor elementCreationProcessor, String sKey ) {
        super( elementCreationProcessor, sKey );
    }
    
    @Override
    public String getName() {
        // A concrete member gives a name like &run. Otherwise the name is printed in declarator
        // form, for example void (Foo::*)(int) for a method of Foo taking an int, assuming
        // UCppModelElementName writes the class and parameters that way.
        if( getPointedMember() != null ) {
            return "&" + getPointedMember().getName(); //$NON-NLS-1$
        }
        final StringBuilder result = new StringBuilder( _method.getModel().getReturnGeneralType().getName() );
        
        if (!_method.getModel().getReturnGeneralType().isByRef()){
            result.append(' ');
        }
        
        IModelGeneralType[] fakeMethodParameterTypes = _method.getModel().getParameterGeneralTypes();
        
        result.append( '(' );
        UCppModelElementName.appendGeneralType( result, fakeMethodParameterTypes[0].getElementType() );
        result.append( "::*)(" ); //$NON-NLS-1$
        // The class entry at index 0 is dropped: parameterTypes is filled over its whole length
        // from the fake parameters starting at index 1, so only the method's own parameters are
        // printed.
        IModelGeneralType[] parameterTypes=UArrays.remove(fakeMethodParameterTypes, 0);
        System.arraycopy(fakeMethodParameterTypes, 1, parameterTypes, 0, parameterTypes.length);
        UCppModelElementName.appendMethodParameters( result, parameterTypes, _method.getModel().getFlags(), false );
        return result.toString();
    }

}
