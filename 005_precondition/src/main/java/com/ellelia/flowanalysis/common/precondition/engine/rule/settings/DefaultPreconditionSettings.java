/*
 * Supplies the default precondition settings, used with the given language dialect. Null is the
 * shared NullReferenceArgument instance, and the code model is turned on. The non-null matcher is
 * built from the XML models for the RETURN_NON_NULL aspect. The base class asks for that matcher
 * lazily and keeps it, while the strategy and presentation getters build new objects on each call.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.settings;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.UModelInterpreter;
import com.ellelia.flowanalysis.common.precondition.argument.NullReferenceArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.condition.operator.DefaultOperatorPresentationProvider;
import com.ellelia.flowanalysis.common.precondition.condition.operator.IOperatorPresentationProvider;
import com.ellelia.flowanalysis.common.precondition.condition.provider.IConditionsCreator;
import com.ellelia.flowanalysis.common.precondition.condition.provider.npe.DefaultNullComparisonConditionCreator;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.engine.rule.lines.DefaultCoverableLinesStrategy;
import com.ellelia.flowanalysis.common.precondition.engine.rule.lines.ICoverableLinesStrategy;
import com.ellelia.flowanalysis.common.precondition.io.input.IPreconditionInputProvider;

/**
 * Default preconditions settings
 */
public class DefaultPreconditionSettings extends BasePreconditionSettings {

	private ILanguageDialect _dialect;

	/**
	 * Constructor for DefaultPreconditionSettings 
	 * @param inputProvider - an input provider (IPreConditionInput) for a programming language
	 * @param dialect - the language dialect
	 */
	public DefaultPreconditionSettings(IPreconditionInputProvider inputProvider, ILanguageDialect dialect) {
		super(inputProvider);
		_dialect = dialect;
	}

	@Override
	public IConditionsCreator getNullComparisonConditionCreator(PreconditionRuleState state) {
		// Unlike the CTest settings, the current rule state is handed to the creator along with
		// the null argument.
		return new DefaultNullComparisonConditionCreator(getNullReferenceArgument(), this, state);
	}

	@Override
	public ICoverableLinesStrategy getCoverableLinesStrategy() {
		return new DefaultCoverableLinesStrategy();
	}


	@Override
	public IOperatorPresentationProvider getOperatorPresentationProvider() {
		return new DefaultOperatorPresentationProvider();
	}

	/**
	 * @return The NULL REFERENCE argument
	 */
	@Override
	public Argument getNullReferenceArgument() {
		// The same singleton is returned on every call, so identity comparisons against it hold
		// across callers.
		return NullReferenceArgument.INSTANCE;
	}

	@Override
	public boolean shouldEnterToCodeModel() {
		// Returning true makes the code model available, which the non-null matcher below relies
		// on.
		return true;
	}

	@Override
	public ILanguageDialect getLanguageDialect() {
		return _dialect;
	}
	
	 /**
     * @return The matcher for non null return values
     */
    @Override
    protected AbstractMethodMatcher cereateNonNullMethodMatcher() {
        ModelAspectId aspect = ModelAspectId.RETURN_NON_NULL;
        // Only the first interpreter registered for the aspect is used; an empty array would throw
        // ArrayIndexOutOfBoundsException here.
        IModelInterpreter interpreter = UModelInterpreter.getModelInterpreters(aspect)[0];
        // The XML models for the aspect are loaded and interpreted into a builder on each call;
        // the base class caches the result so this runs once per settings object.
        IModelersBuilder builder = UModels.buildModel(UModels.getXmlModels(aspect), interpreter);
        return builder.getModeler(aspect);
    }
}
