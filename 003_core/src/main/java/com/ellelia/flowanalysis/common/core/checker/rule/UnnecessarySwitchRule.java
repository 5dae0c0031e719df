/*
 * Configures the unnecessary-switch rule: it supplies messages, builds an
 * UnnecessarySwitchRuleEnforcer per parameter set, and adds an optional flag for reporting an
 * unreachable implicit default.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.UnnecessarySwitchRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class UnnecessarySwitchRule  extends CompositeRule{
	
	/**
	 * Stays null until getRuleParametersMap first runs, and then holds the extended map.
	 */
	private ParameterizableMap _parametersMap = null;
	
	public static final String VIOLATE_ON_UNREACHABLE_IMPLICIT_DEFAULT = "reportUnreachableImplicitDefault"; //$NON-NLS-1$
	
	/**
	 * Creates a new rule.
	 * 
	 * @param sAnalyzerID
	 *            - ID of the analysis technique which the rule is going to
	 *            participate in.
	 * @param ruleDescription
	 *            - the instance of {@link IRuleDescription} describing the rule
	 */
	public UnnecessarySwitchRule( String sAnalyzerID, IRuleDescription ruleDescription ) {
		super( sAnalyzerID, ruleDescription );
	}
	
	public String getDefaultCauseMessage() {
		return Messages.PATH_START_POINT;
	}
	
	public String getDefaultPointMessage() {
		return Messages.UNNECESSARY_SWITCH_POINT;
	}
	
	public String[] getErrorMessagePatterns() {
		return new String[] {Messages.UNNECESSARY_SWITCH_MESSAGE};
	}
	
	@Override
	protected ParameterizableMap getRuleParametersMap() {
		
		if(_parametersMap != null){
			return _parametersMap;
		}
		
		// The parent map gets the flag added and is cached, so later calls return this same map.
		_parametersMap = super.getRuleParametersMap();
		
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, VIOLATE_ON_UNREACHABLE_IMPLICIT_DEFAULT);
		
		return _parametersMap;
	}
	
	public boolean shouldViolateOnUnreachableImplicitDefault(){
		// Reads the cached map, so getRuleParametersMap must have run first; before that the field
		// is null and this call throws a NullPointerException.
		return _parametersMap.getBooleanValue( VIOLATE_ON_UNREACHABLE_IMPLICIT_DEFAULT );
	}
	
	public IRuleEnforcer getEnforcer( ParameterizableMap params ) {
		return new UnnecessarySwitchRuleEnforcer(params, this);
	}
	
}
