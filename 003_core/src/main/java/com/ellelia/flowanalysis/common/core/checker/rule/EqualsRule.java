package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Base rule for checks on overriding the equals() method; subclasses
 * supply the language-specific method name and parameter type.
 */
abstract public class EqualsRule extends Rule {

	protected EqualsRule(String sAnalyzerId, IRuleDescription ruleDescription) {
		super(sAnalyzerId, ruleDescription);
	}

	/**
	 * Subclasses check method declarations rather than flow paths, so violations are not
	 * validated.
	 */
	@Override
	public boolean usesViolationValidation() {
		return false;
	}
	
	/**
	 * return name of method equals() (e.g. "Equals" for C# or "equals" for Java)
	 */
	public abstract String getEqualsMethodName();
	
	/**
	 * return name of equals() parameter type (e.g. "object" for C# or
	 * "java.lang.Object" for Java)
	 */
	public abstract String getEqualsMethodParameterTypeName();
}
