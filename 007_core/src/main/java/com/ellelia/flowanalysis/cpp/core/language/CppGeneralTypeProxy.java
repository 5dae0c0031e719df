/*
 * Abstract general type that forwards nearly every type query to a target general type held by
 * model id. Each getter resolves the id with getModel() at call time and returns the target's
 * answer unchanged. setSize writes through to the target instead of storing anything locally.
 * Storage is paired: processElement writes the target id under "ProxyObject" and pushes the
 * target, and the key-based constructor reads that same entry back.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;

abstract public class CppGeneralTypeProxy extends AbstractCppGeneralType {
	
	private static final long serialVersionUID = -8676489897986864473L;
	
	private final IModelId<IModelGeneralType> _proxyObjectId;
	
	/**
	 * Stores only an id for the target, so the target is looked up again on every later query.
	 */
	CppGeneralTypeProxy(IModelGeneralType proxyObject){
		_proxyObjectId= ModelIdFactory.getModelIdentifier(proxyObject);
	}
	
	/**
	 * Restores the target id from the "ProxyObject" entry written by processElement.
	 */
	public CppGeneralTypeProxy(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
		super(elementCreationProcessor, sKey);

		_proxyObjectId = elementCreationProcessor.getModel("ProxyObject");
	}

	/**
	 * This and the following getters are pure delegates. Their results change if the model behind
	 * the id changes.
	 */
	public IModelGeneralType getComponentType() {
		return _proxyObjectId.getModel().getComponentType();
	}

	public int[] getDimensions() {
		return _proxyObjectId.getModel().getDimensions();
	}

	public IModelGeneralType getElementType() {
		return _proxyObjectId.getModel().getElementType();
	}
	
	public IModelGeneralType getNonConstType(){
		return _proxyObjectId.getModel().getNonConstType();
	}
	
	public IModelGeneralType getNonVolatileType() {
		return _proxyObjectId.getModel().getNonVolatileType();
	}

	public IModelProject getProject() {
		return _proxyObjectId.getModel().getProject();
	}
	
	/**
	 * Returns the resolved target itself, for callers that need the underlying type rather than
	 * forwarded answers.
	 */
	public final IModelGeneralType getProxyObject(){
		return _proxyObjectId.getModel();
	}

	public IModelType getSimpleType() {
		return _proxyObjectId.getModel().getSimpleType();
	}

	public int getSize() {
		return _proxyObjectId.getModel().getSize();
	}
	
	public IModelGeneralType[] getTypeArguments(){
		return _proxyObjectId.getModel().getTypeArguments();
	}

	public boolean isArray() {
		return _proxyObjectId.getModel().isArray();
	}

	public boolean isByRef() {
		return _proxyObjectId.getModel().isByRef();
	}

	public boolean isPointer() {
		return _proxyObjectId.getModel().isPointer();
	}
	
	public boolean isPrimitive() {
		return _proxyObjectId.getModel().isPrimitive();
	}

	public boolean isIntersectionType(){
		return _proxyObjectId.getModel().isIntersectionType();
	}
	
	public boolean isSimple() {
		return _proxyObjectId.getModel().isSimple();
	}

	public boolean isVoid() {
		return _proxyObjectId.getModel().isVoid();
	}

	public void setSize(final int size) {
		// The target must be a CppPrimitiveGeneralType when primitive, and otherwise an
		// AbstractCppGeneralType, for these casts to succeed.
		if (_proxyObjectId.getModel().isPrimitive()) {
			((CppPrimitiveGeneralType)_proxyObjectId.getModel()).setSize(size);
		} else {
			((AbstractCppGeneralType)_proxyObjectId.getModel()).setSize(size);
		}
	}
	
	public void processElement(ILanguageElementProcessor languageElementProcessor) {
        super.processElement(languageElementProcessor);
        languageElementProcessor.processString("ProxyObject", _proxyObjectId.getId());
        // Pushing the target makes it stored along with the proxy, which the key-based constructor
        // relies on when it resolves the id.
        languageElementProcessor.addToProcessingStack(_proxyObjectId.getModel());
    }

    @Override
    protected String calculateUniqueKey() {
        // Two proxies get the same key only when their inherited keys and target ids both match.
        final StringBuilder sb= new StringBuilder(super.calculateUniqueKey());
        sb.append(_proxyObjectId.getId());
        return LangKeyGenUtil.hashLanguageElement(sb.toString());
    }

}
