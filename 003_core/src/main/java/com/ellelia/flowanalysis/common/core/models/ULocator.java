package com.ellelia.flowanalysis.common.core.models;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.language.models.util.UFakeModelElements;
import com.ellelia.flowanalysis.common.util.text.UString;
import com.ellelia.xtest.repository.api.Locator;

public class ULocator {

	private ULocator() {
		// Utility class constructor, no implementation
	}

	/**
	 * The raw Class cast lets any repositorial type be passed to the Locator constructor.
	 */
	public static Locator getLocatorForModeledMethod(Class<?> repositorialType, IModelMethod method, IModelType type) {
		return new Locator((Class) repositorialType, getModeledMethodKey(method, type));
	}

	/**
	 * Calculates the key under which graphs for given method should be added to archivist. The key is calculated from the fully qualified name of the given type
	 * (omitted for global methods), name of method and its signature.
	 * @param method the method
	 * @param type type to which the method belongs
	 * @return calculated key
	 */
	public static String getModeledMethodKey(IModelMethod method, IModelType type) {
		// For example, a method foo(int, String) returning boolean gives a key like
		// "T#foo(int,String);boolean", while a global method drops the "T#" prefix.
		String sFullMethodName = method.getName() + getMethodSignature(method);
		return UModelMethod.isGlobalMethod(method)? sFullMethodName : UFakeModelElements.getFullyQualifiedTypeName(type) + '#' + sFullMethodName;
	}

	private static String getMethodSignature(IModelMethod method) {
		StringBuilder result = new StringBuilder("("); //$NON-NLS-1$
		result.append(UString.concatenate(toParameterGeneralTypeNames(method.getParameterGeneralTypes()), ","));
		result.append(')');
		// Constructors and methods without a return type end the signature at ')', so overloads
		// are told apart only by parameters.
		if (!method.isConstructor()) {
			IModelGeneralType returnType = method.getReturnGeneralType();
			if (returnType != null) {
				result.append(";");
				result.append(UFakeModelElements.getGeneralTypeName(returnType));
			}
		}
		return result.toString();
	}

	private static String[] toParameterGeneralTypeNames(IModelGeneralType[] aParameterTypes) {
		// With no parameters the signature becomes "()".
		if (aParameterTypes.length == 0) {
			return UString.NO_LINES;
		}
		String[] asParameterTypeNames = new String[aParameterTypes.length];
		for (int i = 0; i < aParameterTypes.length; ++i) {
			asParameterTypeNames[i] = UFakeModelElements.getGeneralTypeName(aParameterTypes[i]);
		}
		return asParameterTypeNames;
	}
}
