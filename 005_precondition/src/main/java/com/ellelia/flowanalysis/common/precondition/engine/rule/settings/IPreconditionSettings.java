package com.ellelia.flowanalysis.common.precondition.engine.rule.settings;

import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.NonNullMethodArgumentMatcher;
import com.ellelia.flowanalysis.common.precondition.condition.operator.IOperatorPresentationProvider;
import com.ellelia.flowanalysis.common.precondition.condition.provider.IConditionsCreator;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.engine.rule.lines.ICoverableLinesStrategy;
import com.ellelia.flowanalysis.common.precondition.io.input.IPreconditionInputProvider;

/**
 * The set of common features and settings orf preconditions for different languages  
 */
public interface IPreconditionSettings {

	/**
	 * @return The provider of preconditon inputs
	 */
	public IPreconditionInputProvider getInputProvider();

	/**
	 * @param state - the rule state
	 * @return The NULL COMPARISON PROVIDER for a language 
	 */
	public IConditionsCreator getNullComparisonConditionCreator(PreconditionRuleState state);

	/**
	 * @return LINE COVERAGE PROVIDER for a language
	 */
	public ICoverableLinesStrategy getCoverableLinesStrategy();


	/**
	 * @return The presentation of binary operators within a path constraints
	 */
	public IOperatorPresentationProvider getOperatorPresentationProvider();

	/**
	 * @return The NULL REFERENCE argument
	 */
	public Argument getNullReferenceArgument();
	
	/**
	 * In most languages code model is use for aspects like NON NULL return values
	 * @return true, if code model is used for current language
	 */
	public boolean shouldEnterToCodeModel();
	
	/**
	 * @return The set of language related dialects
	 */
	public ILanguageDialect getLanguageDialect();
	
	/**
     * @return The matcher for non null method arguments
     */
    public NonNullMethodArgumentMatcher getNonNullMethodArgumentMatcher(); 
    
    /**
     * @return Inform NULL COMPARISON PROVIDER should it optimize out too simple up trace of null comparison conditions
     */
    public boolean shouldUtaReduceNullComparison();
}
