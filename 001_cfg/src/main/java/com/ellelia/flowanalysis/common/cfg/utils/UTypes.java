package com.ellelia.flowanalysis.common.cfg.utils;

import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;

/**
 * Static utility methods for classes implementing IModelGeneralType interface.
 */
public final class UTypes {

	private UTypes(){}

	public static boolean isImmutable(final IModelGeneralType a_type){
		// Immutability is decided by the configured type info provider, so the answer depends on
		// the current configuration.
		return UConfiguration.getTypeInfoProvider().isImmutable(a_type);
	}
	/**
	 * Method determines, if a method call to target object can change target object state.
	 */
	public static boolean canChangeTargetObjectState(
		final ITyped a_targetObject, final IModelMethod a_targetMethod) {
		// Constructors count as state-changing even on immutable types, since they initialize the
		// target object.
		return !isImmutable(a_targetObject.getType())
			|| UFlags.isConstructor(a_targetMethod.getFlags());
	}

	public static IModelGeneralType getIntegerType(final ILanguageDialect a_dialect) {
		// The integer type is looked up by the primitive name in the dialect, so a dialect without
		// it decides the result.
		return a_dialect.findPrimitive("int");
	}
}
