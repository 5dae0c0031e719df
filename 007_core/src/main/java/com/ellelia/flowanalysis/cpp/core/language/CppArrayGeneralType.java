/*
 * Models a C++ array type with one length per instance; multi-dimensional arrays are arrays of
 * arrays, with the outer instance holding the first printed length. Instances come from the static
 * getArrayType, which caches one array type per length in the component's map. After
 * deserialization, readResolve swaps a copy for the instance returned by
 * UModelGeneralType.getArrayType. The component type and length are persisted under
 * "ComponentType" and "Length" and both feed the unique key.
 */
package com.ellelia.flowanalysis.cpp.core.language;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementCreationProcessor;
import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.models.IModelId;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;

import java.util.Map;

public final class CppArrayGeneralType extends AbstractCppGeneralType {
	
	public CppArrayGeneralType(ILanguageElementCreationProcessor elementCreationProcessor, String sKey) {
		super(elementCreationProcessor, sKey);
		// Reads the entries that processElement writes under the same names.
		_iLength = elementCreationProcessor.getInteger("Length");
		_componentTypeId = elementCreationProcessor.getModel("ComponentType");
	}

	private CppArrayGeneralType(IModelGeneralType componentType, int length) {
		_componentTypeId = ModelIdFactory.getModelIdentifier(componentType);
		_iLength = length;
	}

	/**
	 * {@inheritDoc}
	 */
	public final IModelGeneralType getComponentType() {
		return _componentTypeId.getModel();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int[] getDimensions() {
		// Always a single entry: each array level holds exactly one dimension.
		return new int[] {_iLength};
	}

	/**
	 * {@inheritDoc}
	 */
	public IModelGeneralType getElementType() {
		// Unwraps nested arrays down to the first non-array type. For int[3][4] it returns int,
		// while getComponentType returns the int[4] array.
		IModelGeneralType elementType = _componentTypeId.getModel();
		while (elementType.isArray()) {
			elementType = elementType.getComponentType();
		}
		return elementType;
	}


	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return getElementType().getName() + getDimensionNames();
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
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isByRef() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPointer() {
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
	protected Object readResolve() {
		return readResolveImpl();
	}
	public AbstractCppGeneralType readResolveImpl() {
		// Replaces a deserialized copy with the canonical array type for the same component and
		// length. That instance keeps its own size unless it is still -1, in which case the
		// serialized size is copied over.
		AbstractCppGeneralType result = (AbstractCppGeneralType) UModelGeneralType.getArrayType(_componentTypeId.getModel(), _iLength);
		if (result.getSize() == -1) {
			result.setSize(getSize());
		}
		return result;
	}

	public IModelProject getProject() {
		return _componentTypeId.getModel().getProject();
	}
	int getLength() {
		return _iLength;
	}

	private String getDimensionNames() {
		// Appends one bracket pair per level, starting at this array, and stops when the next
		// type's getComponentType returns null. Example: int[3][4] yields "[3][4]"; a length of -1
		// prints as empty brackets, "[]".
		StringBuilder sb = new StringBuilder();
		IModelGeneralType arrayType = this;
		IModelGeneralType componentType = arrayType.getComponentType();
		do {
			sb.append("["); //$NON-NLS-1$
			int length = arrayType.getDimensions()[0];
			if (length != -1) {
				sb.append(length);
			}
			sb.append("]"); //$NON-NLS-1$
			arrayType = componentType;
			componentType = arrayType.getComponentType();
		} while (componentType != null);
		return sb.toString();
	}

	static IModelGeneralType getArrayType(IModelGeneralType componentType, Map<Integer, IModelId<IModelGeneralType>> arrayTypes, int[] aDimensions) {
		// Only the first dimension is used, so aDimensions needs at least one entry. A cached id
		// is reused unless its model is gone, in which case a new array type replaces it in the
		// map.
		int length = aDimensions[0];
		IModelId<IModelGeneralType> result = arrayTypes.get(length);
		if (result == null || result.getModel() == null) {
			result = ModelIdFactory.getModelIdentifier(new CppArrayGeneralType(componentType, length));
			arrayTypes.put(length, result);
		}
		return result.getModel();
	}

	@Override
	public boolean isIntersectionType() {
		return false;
	}

	public void processElement(ILanguageElementProcessor languageElementProcessor) {
		super.processElement(languageElementProcessor);
		// The component is stored by id and also pushed onto the processing stack, so it is
		// processed as well.
		languageElementProcessor.processString("ComponentType", _componentTypeId.getId());
		languageElementProcessor.addToProcessingStack(_componentTypeId.getModel());
		languageElementProcessor.processInt("Length", _iLength);
	}

	protected String calculateUniqueKey() {
		// The key combines the class-name key, the length and the component id, so int[3] and
		// int[4] get different keys.
		StringBuilder sb = new StringBuilder(super.calculateUniqueKey());
		sb.append(LangKeyGenUtil.intToKey(_iLength));
		sb.append(_componentTypeId.getId());
		return LangKeyGenUtil.hashLanguageElement(sb.toString());
	}

	private final IModelId<IModelGeneralType> _componentTypeId;
	
	private final int _iLength;

	private static final long serialVersionUID = -4391077922388970301L;

}
