/*
 * Single shared C++ implementation of the type facts the analysis asks for. Only primitive types
 * count as immutable, the search for overriding methods is suppressed for artificial types unless
 * entering unknown function pointers is enabled, and the this reference of a type is a pointer to
 * its general type.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.ITypeInfoProvider;
import com.ellelia.flowanalysis.common.language.LanguageModelException;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.cpp.core.CppFAProperties;

public final class CppTypeInfoProvider implements ITypeInfoProvider {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.language.ITypeInfoProvider#isImmutable(com.ellelia.flowanalysis.common.language.IModelGeneralType)
	 */
	public boolean isImmutable(IModelGeneralType type) {
		return type.isPrimitive();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.language.ITypeInfoProvider#shouldSuppressOverridingMethodsSearch(com.ellelia.flowanalysis.common.language.IModelType)
	 */
	@Override
	public boolean shouldSuppressOverridingMethodsSearch(IModelType type) {
		return shouldSuppressOverridingMethodsSearch(type.getFlags());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.language.ITypeInfoProvider#shouldSuppressOverridingMethodsSearch(long)
	 */
	@Override
	public boolean shouldSuppressOverridingMethodsSearch(long flags) {
		// With the property on, no type suppresses the search; with it off, the answer depends
		// solely on the artificial flag.
		if (!CppFAProperties.isUnknownFunctionPointersEnteringEnabled()) {
			return UFlags.isArtificial(flags);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.language.ITypeInfoProvider#getThisReferenceType(com.ellelia.flowanalysis.common.language.IModelType)
	 */
	@Override
	public IModelGeneralType getThisReferenceType(IModelType type) throws LanguageModelException {
		IModelGeneralType generalType = type.toGeneralType();
		// A type with no general form cannot yield a this pointer, so it is reported as a model
		// exception rather than as a null result.
		if (generalType == null) {
			throw new LanguageModelException("general type is null");
		}
		return generalType.getPointerType();
	}

	public static final CppTypeInfoProvider INSTANCE = new CppTypeInfoProvider();

	private CppTypeInfoProvider() {
	}
}
