/*
 * Turns an allocation expression into an AllocationArgument using constructor data fixed when this
 * creator is built. The overridden createArgument takes the constructor call and parameters from
 * that data. It builds the argument's presentation text from the call and passes it, with the
 * expression and parameters, to the inherited createAllocationExpressionArgument. It then attaches
 * the same call to the result.
 */
package com.ellelia.flowanalysis.common.precondition.argument.creator;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.flowanalysis.common.precondition.argument.AllocationArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.presentation.UPresentation;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

public class ArgumentCreatorWithConstructorData extends ArgumentCreator {
	public ArgumentCreatorWithConstructorData(ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings, ConditionCreatorDataPack.CtorData ctorData) {
		super(creatorDataPack, settings);
		
		_ctorData = ctorData;
	}
	
	@Override
	protected Argument createArgument(AllocationExpression allocationExpression) {
		IMethodCall methodCall = _ctorData.getMethodCall();
		String sPresentation = UPresentation.getMethodCallPresentation(methodCall);
		// The parameters come from the stored constructor data, not from the expression, so every
		// allocation this creator handles gets the same parameter list.
		AllocationArgument allocationArg = createAllocationExpressionArgument(allocationExpression, sPresentation, _ctorData.getParams());
		// Attaches the very call whose presentation was used above, so the argument's text and its
		// constructor call match.
		allocationArg.setCtorMethodCall(methodCall);
		return allocationArg;
	}
	
	/**
	 * Assigned only in the constructor; if it is null, the first createArgument call fails on
	 * getMethodCall.
	 */
	private ConditionCreatorDataPack.CtorData _ctorData;
}
