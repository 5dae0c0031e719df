package com.ellelia.flowanalysis.common.precondition.engine.rule.settings;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.NonNullMethodArgumentMatcher;
import com.ellelia.flowanalysis.common.precondition.io.input.IPreconditionInputProvider;

/**
 * The basic set of settings of precondition settings
 */
public abstract class BasePreconditionSettings implements IPreconditionSettings {

	/** The input provider */
	private IPreconditionInputProvider _inputProvider;
	
	/** The matcher for non null arguments in method calls */
	private NonNullMethodArgumentMatcher _nonNullMethoArgumentMatcher;
	
	/** Inform NULL COMPARISON PROVIDER should it optimize out too simple up trace of null comparison conditions */
	private boolean _bshouldUtaReduceNullComparison;
	
	/**
	 * @return The matcher of arguments that cannot be NULL 
	 */
	protected abstract AbstractMethodMatcher cereateNonNullMethodMatcher();

	/**
	 * Constructor for BasePreconditionSettings 
	 * @param inputProvider - an input provider (IPreConditionInput) for a programming language
	 */
	public BasePreconditionSettings(IPreconditionInputProvider inputProvider) {
		_inputProvider = inputProvider;
		// Read once at construction; later changes to the global property do not affect an
		// existing settings object.
		_bshouldUtaReduceNullComparison = FAGlobalProperties.INSTANCE.shouldUtaReduceNullComparison();
	}
	
	/**
	 * @return The provider of preconditon input
	 */
	@Override
	public IPreconditionInputProvider getInputProvider() {
		return _inputProvider;
	}
	
	 /**
     * @return The matcher for non null method arguments
     */
    @Override
    public final synchronized NonNullMethodArgumentMatcher getNonNullMethodArgumentMatcher() { 
        // Built lazily on first use and then reused; synchronized so concurrent callers build it
        // only once.
        if (_nonNullMethoArgumentMatcher == null) {
            // Calls the subclass hook from here rather than from the constructor, so subclass
            // fields are already set when it runs.
            _nonNullMethoArgumentMatcher = new NonNullMethodArgumentMatcher(cereateNonNullMethodMatcher()); 
        }
        return _nonNullMethoArgumentMatcher;
    }
	
	/**
	 * @return Inform NULL COMPARISON PROVIDER should it optimize out too simple up trace of null comparison conditions
	 */
	@Override
	public boolean shouldUtaReduceNullComparison() {
		return _bshouldUtaReduceNullComparison;
	}
}
