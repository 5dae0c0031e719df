/*
 * Builds C++-style text for types and method calls in precondition presentation, using the shared
 * C++ element-name helper for every piece. A call is rendered from its target method as an
 * optional package prefix, a declaring-type prefix for static methods, the name, template
 * arguments for C++ model methods, then "(" and the parameter types.
 */
package com.ellelia.flowanalysis.cpp.core.precondition;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.precondition.argument.presentation.IPreconditionPresentationProvider;
import com.ellelia.flowanalysis.cpp.core.language.UCppModelElementName;
import com.ellelia.flowanalysis.cpp.core.language.api.ICppModelMethod;

public class CppPreconditionPresentationProvider implements IPreconditionPresentationProvider {
	
	@Override
	public String getTypePresentation(IModelGeneralType type) {
		StringBuilder result = new StringBuilder();
		UCppModelElementName.appendGeneralType(result, type);
		return result.toString();
	}

	@Override
	public String getMethodCallPresentation(IMethodCall methodCall) {
		IModelMethod targetMethod = methodCall.getTargetMethod();

		StringBuilder result = new StringBuilder();

		IModelType declaringType = targetMethod.getDeclaringType();
		long flags = targetMethod.getFlags();

		IModelPackage modelPackage = targetMethod.getPackage();
		if (modelPackage != null) {
			result.append(modelPackage.getName());
			result.append("::");
		}
		
		// Only static methods get their declaring type as a prefix, so for package "ns", type "T"
		// and static method "f" the text starts "ns::T::f(", while an instance method gives
		// "ns::f(".
		if (declaringType != null && UFlags.isStatic(flags)) {
			UCppModelElementName.appendGeneralType(result, declaringType.toGeneralType());
			result.append("::");
		}
		result.append(targetMethod.getName());

		// Other method models carry no template arguments, so this step is skipped for them.
		if (targetMethod instanceof ICppModelMethod) {
			UCppModelElementName.appendTemplateArguments(result, ((ICppModelMethod) targetMethod).getTemplateArguments());
		}

		result.append("("); //$NON-NLS-1$
		// Parameter types come from the target method's declaration, not from the arguments
		// actually passed at the call.
		UCppModelElementName.appendMethodParameters(result, targetMethod.getParameterGeneralTypes(), flags, false);
		
		return result.toString();
	}

}
