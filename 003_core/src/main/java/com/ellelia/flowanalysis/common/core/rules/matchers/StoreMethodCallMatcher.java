/*
 * Extends a store-model method-call matcher to methods without a declaring type. When the wrapped
 * lookup finds nothing for such a method, a descriptor is built from parameter types alone. Each
 * parameter whose type is reachable through the array, pointer or by-ref element chain of another
 * parameter's type is marked as affected. For (int, int[]), only parameter 0 is marked.
 */
package com.ellelia.flowanalysis.common.core.rules.matchers;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;

import java.util.BitSet;

public class StoreMethodCallMatcher extends AbstractMethodCallMatcher {

	public StoreMethodCallMatcher(IMethodCallMatcher<ModelMethodDescriptor> matcher) {
		super(matcher);
	}

	@Override
	public ModelMethodDescriptor getAssociatedObject(IMethodCall methodCall, IModelMethod targetMethod,
			SimulationState simulationState) {
		ModelMethodDescriptor result = super.getAssociatedObject(methodCall, targetMethod, simulationState);

		// Methods that have a declaring type keep the wrapped result even when it is null.
		if (result == null && targetMethod.getDeclaringType() == null) {
			result = createModelMethodDescriptor(methodCall, targetMethod);
		}
		return result;
	}

	private static ModelMethodDescriptor createModelMethodDescriptor(IMethodCall methodCall, IModelMethod method) {
		IModelGeneralType[] paramTypes = method.getParameterGeneralTypes();
		ISimpleExpression[] params = methodCall.getParameters();

		// The size given to BitSet is only an initial capacity. Bits are set first by declared
		// index, then by extra argument index.
		BitSet affectedParameters = new BitSet(params.length);
		for (int paramIndex = 0; paramIndex < paramTypes.length; paramIndex++) {
			IModelGeneralType type = paramTypes[paramIndex];
			// Together the two loops compare this parameter with every other declared parameter;
			// the first container found sets its bit.
			for (int earlierParamIndex = 0; earlierParamIndex < paramIndex; earlierParamIndex++) {
				if (isContainer(type, paramTypes[earlierParamIndex])) {
					affectedParameters.set(paramIndex);
					break;
				}
			}

			for (int laterParamIndex = paramTypes.length - 1; laterParamIndex > paramIndex; laterParamIndex--) {
				if (isContainer(type, paramTypes[laterParamIndex])) {
					affectedParameters.set(paramIndex);
					break;
				}
			}
		}

		// Treat parameters for varargs as normal parameters.
		for (int paramIndex = paramTypes.length; paramIndex < params.length; paramIndex++) {
			// Arguments beyond the declared count count only if they are l-values; each is marked
			// when any declared parameter type contains its type.
			ISimpleExpression param = params[paramIndex];

			if (param instanceof ILValue) {
				IModelGeneralType type = ((ILValue)param).getType();
				for (IModelGeneralType paramType : paramTypes) {
					if (isContainer(type, paramType)) {
						affectedParameters.set(paramIndex);
						break;
					}
				}
			}
		}

		return new ModelMethodDescriptor(ModelAspectId.STORE_RESOURCE_MODEL, affectedParameters);
	}

	/**
	 * Walks element types while each level is an array, pointer or by-ref, and answers true once
	 * one equals content. The container itself never counts: for an int[][] container, int[] is
	 * found after one step and int after two, while int[] against int[] is false.
	 */
	private static boolean isContainer(IModelGeneralType content, IModelGeneralType container) {
		IModelGeneralType elementType = container;

		do {
			if (!(elementType.isArray() || elementType.isPointer() || elementType.isByRef())) {
				return false;
			}

			elementType = elementType.getElementType();
			if (elementType == null) {
				return false;
			}
		} while (!elementType.equals(content));

		return true;
	}
}
