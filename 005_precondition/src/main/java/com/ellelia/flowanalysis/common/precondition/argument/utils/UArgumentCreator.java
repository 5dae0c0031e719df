/*
 * Static entry points that turn a control-flow expression into a precondition Argument. They pair
 * the expression with a path index in an ExpressionInfo and hand it to a new ArgumentCreator.
 * Helpers also build integer constant arguments for the language dialect named in the settings.
 */
package com.ellelia.flowanalysis.common.precondition.argument.utils;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.creator.ArgumentCreator;
import com.ellelia.flowanalysis.common.precondition.argument.creator.ExpressionInfo;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

public class UArgumentCreator {

	/**
	 * The path index defaults to the data pack's current path index.
	 */
	public static Argument createArgument(IExpression expression, ConditionCreatorDataPack creatorDataPack,
			IPreconditionSettings settings)
			throws PreconditionException {
		return createArgument(expression, creatorDataPack.getCurrentPathIndex(), creatorDataPack, settings);
	}

	public static Argument createArgument(IExpression expression, int pathIndex,
			ConditionCreatorDataPack creatorDataPack, IPreconditionSettings settings) throws PreconditionException {
		// The index is passed through swapIfIsIndexOfMethodExit before the ExpressionInfo is
		// built, so the creator receives the adjusted index, not the caller's raw one.
		pathIndex = creatorDataPack.swapIfIsIndexOfMethodExit(pathIndex);

		ExpressionInfo info = new ExpressionInfo(expression, pathIndex);

		return createArgument(info, creatorDataPack, settings);
	}

	public static Argument createArgument(ExpressionInfo info, ConditionCreatorDataPack creatorDataPack,
			IPreconditionSettings settings) throws PreconditionException {
		// A fresh ArgumentCreator is built on every call, so no creator state carries over between
		// calls; any PreconditionException reaches the caller.
		return new ArgumentCreator(creatorDataPack, settings).getArgument(info);
	}

	public static IntegerConstantArgument createZeroIntConstArgument(IPreconditionSettings settings) {
		return createIntConstArgument(0, settings);
	}

	/**
	 * The constant is obtained from UConstant for the settings' language dialect, so the same
	 * value can yield different constants under different dialects.
	 */
	public static IntegerConstantArgument createIntConstArgument(int value, IPreconditionSettings settings) {
		IntegerConstant constant = UConstant.get(value, settings.getLanguageDialect());
		return new IntegerConstantArgument(constant);
	}
}
