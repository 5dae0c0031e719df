/*
 * Array-overflow rule for C/C++ that hands all checking to an ArrayOverflowRuleEnforcer built from
 * the bd-pb-array.xml model. It also extends the inherited rule parameters with one boolean read
 * from the test configuration. The parameter map is built on first request and then reused, so the
 * test-config lookup runs at most once per rule instance.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.ArrayOverflowRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.ArrayOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Rule for symbolic execution engine.
 */
public final class CppArrayOverflowRule extends ArrayOverflowRule {
	/**
	 * Lazily built parameter map; it stays null until getRuleParametersMap first runs.
	 */
	private ParameterizableMap _parametersMap = null;
	/**
	 * Constructor
	 * 
	 * @param sAnalyzerId AnalyzerId
	 * @param description rule description
	 */
	public CppArrayOverflowRule(String sAnalyzerId, IRuleDescription description) {
		super(sAnalyzerId, description);
	}
	
	@Override
	public IRuleEnforcer getEnforcer(ParameterizableMap params) {
		return new ArrayOverflowRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"), params, this, false); //$NON-NLS-1$
	}
	
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Later calls return the stored map, so parameters added below are never read or added twice.
    if (_parametersMap != null) {
      return _parametersMap;
    }
    _parametersMap =  super.getRuleParametersMap();
    
    // Adds violateOnArrayAccessInsideStructure to the inherited map before caching it.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "violateOnArrayAccessInsideStructure"); //$NON-NLS-1$
	  
	  return _parametersMap;
  }
}
