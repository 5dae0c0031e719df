/*
 * Creates throw conditions at method exits: for each type a MethodExit reports as thrown, it pairs
 * one argument built from the exit's method call with a type constant under the factory's THROW
 * operator, located at the exit's source location. The filter skips an exit not directly preceded
 * by a MethodEntering and any element reporting no thrown types. Because BaseConditionsCreator
 * runs that filter first, creation only sees elements with at least one thrown type.
 */
package com.ellelia.flowanalysis.common.precondition.condition.provider;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgumentCreator;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.List;

public class ExceptionThrowConditionsCreator extends BaseConditionsCreator {

	public ExceptionThrowConditionsCreator(IPreconditionSettings settings) {
		_settings = settings;
	}

	@Override
	public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement,
			ConditionCreatorDataPack creatorDataPack) {
		// An exit passes only when its previous element is a MethodEntering; a pointer with no
		// previous element also passes here and is then judged by its thrown types alone.
		if (isMethodExitFromEnteredMethod(pointerToElement)) {
			return false;
		}
		IModelGeneralType[] exceptionThrownTypes = getThrownTypes(pointerToElement.getPathElement());
		return exceptionThrownTypes.length > 0;
	}

	@Override
	protected List<Condition> createConditionsForPointerToElement(IFlowPathElementPointer pointerToElement,
			ConditionCreatorDataPack creatorDataPack) throws PreconditionException {
		IPathElement element = pointerToElement.getPathElement();
		List<Condition> conditions = new ArrayList<>();

		if (element instanceof MethodExit) {
			MethodExit methodExit = (MethodExit)element;

			// The argument is built once and shared, so a call reporting two thrown types yields
			// two conditions with the same first argument and different type constants.
			Argument first = UArgumentCreator.createArgument(methodExit.getMethodCall(), creatorDataPack, _settings);
			conditions.addAll(createExceptionThrownConditions(methodExit, first));
		}

		return conditions;
	}

	private List<Condition> createExceptionThrownConditions(MethodExit methodExit, Argument first) {
		List<Condition> conditions = new ArrayList<>();

		IModelGeneralType[] exceptionThrownTypes = getThrownTypes(methodExit);

		for (IModelGeneralType type : exceptionThrownTypes) {
			Argument second = new TypeConstantArgument(type);
			// THROW is null until ConditionOperatorFactory.init has run, so init must come before
			// conditions are created here.
			Condition condition = new Condition(first, second,
					ConditionOperatorFactory.THROW,
					methodExit.getCfgElement().getSourceLocation());
			conditions.add(condition);
		}

		return conditions;
	}

	private IModelGeneralType[] getThrownTypes(IPathElement element) {
		if (element instanceof MethodExit) {
			MethodExit methodExit = (MethodExit)element;
			return methodExit.getThrownTypes();
		}

		// Any element other than a MethodExit reports no thrown types, which makes
		// shouldCreateConditions return false for it.
		return new IModelGeneralType[0];
	}

	private boolean isMethodExitFromEnteredMethod(IFlowPathElementPointer pointerToElement) {
		if (!pointerToElement.hasPrevious()) {
			return false;
		}
		IPathElement element = pointerToElement.getPathElement();
		IPathElement prevElement = pointerToElement.getPrevious().getPathElement();
		return element instanceof MethodExit && !(prevElement instanceof MethodEntering);
	}

	private IPreconditionSettings _settings;
}
