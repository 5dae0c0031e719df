/*
 * Models a C++ function pointer type as a type that owns exactly one synthetic method describing
 * the callable signature, plus a list of super types. Both are kept as model ids. The parsing
 * constructor builds the method, and the key-based constructor restores it from the "Method" and
 * "SuperTypes" entries that processElement writes. getName, getMethods and calculateUniqueKey all
 * resolve that single method through _method.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelElement;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.models.util.LanguageModelUtils;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;
import com.ellelia.flowanalysis.cpp.core.parser.ParseContext;

public class CppFunctionPointerModelType extends CppMemberPointerModelType<ICppModelMethod>{

	private static final long serialVersionUID = -6188680670352614132L;
	
	/**
	 * Starts as an empty id array. Both constructors reassign it, so getSupertypes and key hashing
	 * never see null.
	 */
	private IModelId<AbstractCppModelType>[] _aSuperTypes= ModelIdFactory.getArrayOfModelIdentifiers(new AbstractCppModelType[0]);
	
    /**
     * Id of the single method that carries the pointer's return and parameter types and its flags.
     */
    protected final IModelId<ICppModelMethod> _method;

    public CppFunctionPointerModelType(
    		  final ParseContext context, 
    		  final IModelGeneralType returnType,
    		  final IModelGeneralType[] aParameterTypes, 
    		  final String[] asParameterNames, 
    		  final long flags,
    		  final AbstractCppModelType[] aSuperTypes,
    		  final long iAccessModifiers, 
    		  final ICppModelMethod pointedMethod)
    {
    	// The base type is always marked artificial, on top of whatever access modifiers the
    	// caller passes.
    	super(context, new CppFunctionPointerGeneralType(), UFlags.L_FLAG_ARTIFICIAL | iAccessModifiers, pointedMethod );
        
        _aSuperTypes= ModelIdFactory.getArrayOfModelIdentifiers(aSuperTypes);
        // The method is named after the pointed method's identifier when one is given and gets a
        // null name otherwise. It is flagged synthetic, artificial and C++ linkage, and it is
        // handed this type's own simple type, which is obtained through toGeneralType() while
        // construction is still running.
        _method= ModelIdFactory.getModelIdentifier(
            (new CppMethodRealDecorator(
                new NamedCppMethod(
                    null,
                    returnType, 
                    "",
                    pointedMethod != null ? UModelElement.getArtificialEntityName(pointedMethod.getIdentifier()) : null,
                    aParameterTypes, 
                    asParameterNames, 
                    flags | UFlags.L_FLAG_SYNTHETIC | UFlags.L_FLAG_ARTIFICIAL | UFlags.L_FLAG_CPP_LINKAGE, 
                    null, 
                    toGeneralType().getSimpleType()
                )
            )
        ));
        
    }

    public CppFunctionPointerModelType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
        super(elementCreationProcessor, sKey);
        
        // These keys must match the names processElement writes, otherwise the restored type has
        // no method or super types.
        this._method= elementCreationProcessor.getModel("Method");
        _aSuperTypes = elementCreationProcessor.getModelsArray("SuperTypes");
    }

    public void processElement(ILanguageElementProcessor languageElementProcessor) {
    	super.processElement(languageElementProcessor);
    	// The method id is written and the method model is pushed for processing, so the
    	// referenced method is stored alongside this type.
    	languageElementProcessor.processString("Method", _method.getId());
        languageElementProcessor.addToProcessingStack(_method.getModel());
        LanguageModelUtils.processArrayOfLangModels(languageElementProcessor, "SuperTypes", getSupertypes());
    }

    public String getName() {
        // With a pointed member named foo this yields "&foo". Without one, a non-reference return
        // type int gives "int (*)(" followed by the parameters from appendMethodParameters, and a
        // by-reference return type gets no space before "(*)".
        if( getPointedMember() != null ) return "&" + getPointedMember().getName();
        StringBuilder result= new StringBuilder(_method.getModel().getReturnGeneralType().getName());
        if( !_method.getModel().getReturnGeneralType().isByRef() ) result.append(' ');
        result.append("(*)(");
        UCppModelElementName.appendMethodParameters(result, _method.getModel().getParameterGeneralTypes(), _method.getModel().getFlags(), false);
        return result.toString();
     }

    /**
     * @see com.ellelia.flowanalysis.common.language.IModelType#getSupertypes()
     */
    public final IModelType[] getSupertypes() {
        // Resolves every stored id to its model, sizing the result array by the id count.
        return LanguageModelUtils.arrayOfIdentifiersToListOfModels(_aSuperTypes).toArray(new AbstractCppModelType[_aSuperTypes.length]);
    }

    public final IModelMethod[] getMethods() {
        // Always a one-element array holding the synthetic signature method.
        return new IModelMethod[]{_method.getModel()};
    }
    
    @Override
	protected String calculateUniqueKey() {
    	// Extends the inherited key with the method identifier and a hash of the super type ids,
    	// so two pointers that differ only in signature or super types get different keys.
    	final StringBuilder sb= new StringBuilder(super.calculateUniqueKey());
    	sb.append(_method.getModel().getIdentifier());
    	sb.append(LangKeyGenUtil.hashLanguageElementsIdsArray(_aSuperTypes));
        return LangKeyGenUtil.hashLanguageElement(sb.toString());
    }
    
}
