/*
 * Describes a named C++ primitive type with a signedness flag and a size kept by the superclass.
 * On deserialization readResolve swaps the read object for the canonical primitive registered in
 * CppLanguage under the same name, carrying over its size and signedness where the canonical one
 * lacks them. hashCode uses only the type name.
 */
package com.ellelia.flowanalysis.cpp.core.language.filesystem;

import com.ellelia.flowanalysis.common.language.models.ILanguageElementProcessor;
import com.ellelia.flowanalysis.common.language.util.LangKeyGenUtil;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.cpp.core.language.CppPrimitiveGeneralType;

public class CppRealPrimitiveGeneralType extends CppPrimitiveGeneralType {
	
	public CppRealPrimitiveGeneralType(boolean unsigned, String sPrimitiveTypeName) {
		super();
		_unsigned = unsigned;
		_sPrimitiveTypeName = sPrimitiveTypeName;
	}
	
	@Override
	public String getName() {
		return _sPrimitiveTypeName;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public boolean isUnsigned() {
		return _unsigned;
	}
	
	// marks the signedness as explicitly set, so readResolveImpl does not overwrite it
	public void setIsUnsigned(boolean unsigned) {
		_unsigned = unsigned;
		_setUnsignedCalled = true;
	}	

	protected Object readResolve() {
		return readResolveImpl();
	}

	/**
	 * Casts the result of findPrimitive, so the registered primitive for this name must be of this
	 * class; a size of -1 on it means unknown, so if it is -1 and this copy has 4, it becomes 4,
	 * whereas a known differing size is only logged. Signedness is copied only if never set
	 * explicitly, and because this copy goes through setIsUnsigned, the first deserialized value
	 * fixes it for later reads.
	 */
	public CppRealPrimitiveGeneralType readResolveImpl() {
		final CppRealPrimitiveGeneralType result = (CppRealPrimitiveGeneralType) CppLanguage.get().findPrimitive(_sPrimitiveTypeName);
		if (result.getSize() != -1 && getSize() != result.getSize()) {
			Logger.INSTANCE.warn("Incorrect type size: " + _sPrimitiveTypeName + ' ' + result.getSize() + ' ' + getSize());
		}
		if (result.getSize() == -1) {
			result.setSize(getSize());
		}
		if (!result._setUnsignedCalled) {
			result.setIsUnsigned(isUnsigned());
		}
		return result;
	}

	private boolean _unsigned;
	private final String _sPrimitiveTypeName;
	private boolean _setUnsignedCalled = false;
	
	private static final long serialVersionUID = 7581840228851580517L;

	/**
	 * Writes the name, size and signedness, so the stored form carries everything readResolveImpl
	 * reconciles.
	 */
	@Override
	public void processElement(ILanguageElementProcessor languageElementProcessor) {
		languageElementProcessor.processString("Name", _sPrimitiveTypeName);
		languageElementProcessor.processInt("Size", getSize());
		languageElementProcessor.processBoolean("IsUnsigned", isUnsigned());
	}

	/**
	 * Adds the primitive name to the inherited key before hashing, so distinct primitives get
	 * distinct keys.
	 */
	@Override
	protected String calculateUniqueKey() {
		final StringBuilder sb = new StringBuilder(super.calculateUniqueKey());
		sb.append(_sPrimitiveTypeName);
		return LangKeyGenUtil.hashLanguageElement(sb.toString());		
	}
}
