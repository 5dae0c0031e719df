/*
 * Supplies the precondition settings for the CTest dialect, choosing the C++ coverable-lines
 * strategy, the CTest operator presentation and null-comparison creator, and a zero integer
 * constant as the null reference. The code model is switched off, and the non-null matcher comes
 * from a fixed shared instance rather than from models. Every strategy or provider getter builds a
 * new object on each call, so callers should not expect the same instance twice.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.settings;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgumentCreator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.CtestOperatorPresentationProvider;
import com.ellelia.flowanalysis.common.precondition.condition.operator.IOperatorPresentationProvider;
import com.ellelia.flowanalysis.common.precondition.condition.provider.IConditionsCreator;
import com.ellelia.flowanalysis.common.precondition.condition.provider.npe.CtestNullComparisonConditionCreator;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.engine.rule.lines.CppCoverableLinesStrategy;
import com.ellelia.flowanalysis.common.precondition.engine.rule.lines.ICoverableLinesStrategy;
import com.ellelia.flowanalysis.common.precondition.io.input.IPreconditionInputProvider;

/**
 * Precondition settings for CTest dialect
 */
public class CtestPreconditionSettings extends BasePreconditionSettings {

	private ILanguageDialect _languageDialect;

	/**
	 * The dialect is stored as given and returned unchanged by getLanguageDialect; no null check
	 * is made here.
	 */
	public CtestPreconditionSettings(IPreconditionInputProvider inputProvider, ILanguageDialect languageDialect) {
		super(inputProvider);	
		_languageDialect = languageDialect;
	}
	
	@Override
    protected AbstractMethodMatcher cereateNonNullMethodMatcher() {
	    // The base class wraps this in its lazily built, synchronized
	    // NonNullMethodArgumentMatcher, so it is requested at most once per settings object.
	    return FalseMethodMatcher.INSTANCE;
    }
	
	@Override
	public IConditionsCreator getNullComparisonConditionCreator(PreconditionRuleState state) {
		// Null comparisons are built against the zero constant from getNullReferenceArgument;
		// unlike the default settings, the rule state is not passed on.
		return new CtestNullComparisonConditionCreator(getNullReferenceArgument(), this);
	}

	@Override
	public ICoverableLinesStrategy getCoverableLinesStrategy() {
		return new CppCoverableLinesStrategy();
	}


	@Override
	public IOperatorPresentationProvider getOperatorPresentationProvider() {
		return new CtestOperatorPresentationProvider();
	}

	@Override
	public Argument getNullReferenceArgument() {
		// A fresh argument is created on each call, with these settings as context, so a null
		// reference is expressed as the integer constant zero.
		return UArgumentCreator.createZeroIntConstArgument(this);
	}

	/**
	 * There are no model for Ctest
	 * @return false
	 */
	@Override
	public boolean shouldEnterToCodeModel() {
		return false;
	}	
	
	@Override
	public ILanguageDialect getLanguageDialect() {
		return _languageDialect;
	}
}
