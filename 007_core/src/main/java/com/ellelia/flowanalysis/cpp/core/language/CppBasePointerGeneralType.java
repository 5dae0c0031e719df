/*
 * Shared base for pointer-like C++ types. It stores the pointed-to type as a model id and reports
 * itself as neither array, simple nor primitive. It takes its project from the element type. The
 * element type is persisted under "ElementType" and is part of the unique key, so pointers to
 * different types get different keys.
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
import com.ellelia.xtest.cpp.util.IConstants;

/**
 * Represents the base class for storing pointer types in the language model.
 */
public abstract class CppBasePointerGeneralType extends AbstractCppGeneralType {
	
	public CppBasePointerGeneralType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
		super(elementCreationProcessor, sKey);
		// Reads the "ElementType" entry that processElement writes.
		_elementTypeId = elementCreationProcessor.getModel("ElementType");
	}

	CppBasePointerGeneralType(IModelGeneralType elementType) {
		_elementTypeId = ModelIdFactory.getModelIdentifier(elementType);
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getComponentType() {
		// Pointers have no component type; this null also ends the dimension walk in
		// CppArrayGeneralType.getDimensionNames when an array's element is a pointer.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public int[] getDimensions() {
		// An empty dimension list, since a pointer is not an array.
		return IConstants.EMPTY_INT_ARRAY;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final IModelGeneralType getElementType() {
		return _elementTypeId.getModel();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IModelType getSimpleType() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isArray() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPrimitive() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSimple() {
		return false;
	}
	
	public IModelProject getProject() {
		return _elementTypeId.getModel().getProject();
	}

	public void processElement(ILanguageElementProcessor languageElementProcessor) {
		super.processElement(languageElementProcessor);
		languageElementProcessor.processString("ElementType", _elementTypeId.getId());
		// The element type is pushed onto the processing stack, so it is processed too.
		languageElementProcessor.addToProcessingStack(_elementTypeId.getModel());
	}
	
	protected String calculateUniqueKey() {
		// Appends the element's id to the class-name key and hashes the result.
		StringBuilder sb = new StringBuilder(super.calculateUniqueKey());
		sb.append(_elementTypeId.getId());
		return LangKeyGenUtil.hashLanguageElement(sb.toString());
	}

	private static final long serialVersionUID = 3462931747994394881L;
	
	private final IModelId<IModelGeneralType> _elementTypeId;
}
