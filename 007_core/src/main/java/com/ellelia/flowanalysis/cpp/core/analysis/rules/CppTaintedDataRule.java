/*
 * Base C++ tainted-data rule. It builds a composite model factory from the custom tainted-data
 * factory and the C++ strategy factory chosen by the original rule id. It applies the default
 * security parameters together with a flag saying whether numerical data may count as not tainted.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractTaintedDataRule;
import com.ellelia.flowanalysis.common.core.checker.rule.ParameterizableCustomTaintedDataRule;
import com.ellelia.flowanalysis.common.core.rules.URuleId;
import com.ellelia.flowanalysis.common.core.rules.security.CompositeTaintedDataModelFactory;
import com.ellelia.flowanalysis.common.core.rules.security.RuleParametersUtils;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.AbstractTaintedDataModelFactory;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppTaintedDataRule extends AbstractTaintedDataRule {
    /**
     * Passed on as the last argument of setDefaultCtestSecurityParameters.
     */
    private final boolean _canNumericalDataBeNotTainted;
    
    public CppTaintedDataRule(String analyzerId, IRuleDescription ruleDescription) {
        // The two-argument constructor passes true for the numerical-data flag.
        this(analyzerId, ruleDescription, true);
    }

    public CppTaintedDataRule(String analyzerId, IRuleDescription description,
            boolean canNumericalDataBeNotTainted) {
        super(analyzerId, description);
        _canNumericalDataBeNotTainted = canNumericalDataBeNotTainted;
    }

    /**
     * Being final, this factory setup is shared by all subclasses.
     */
    @Override
    protected final AbstractTaintedDataModelFactory getFactory() {
        final IRuleDescription ruleDescription = getRuleDescription();
        // The C++ strategy factory is chosen by the original rule id, not by the id reported in
        // the description.
        final String originalRuleId = URuleId.getOriginalRuleId(ruleDescription);
        // The custom factory is listed first and the C++ strategy factory second.
        CompositeTaintedDataModelFactory factory = new CompositeTaintedDataModelFactory(new AbstractTaintedDataModelFactory[]{ParameterizableCustomTaintedDataRule.getCustomFactory(), 
                CppCSFARuleStrategy.createTaintedDataModelFactory(originalRuleId)});
        return factory;
    }
    
    @Override
    protected void setDefaultSecurityParameters(ParameterizableMap parameters) {
        // The fixed true argument and the stored flag go to the shared helper together with this
        // rule and the parameter map.
        RuleParametersUtils.setDefaultCtestSecurityParameters(this, parameters, true, _canNumericalDataBeNotTainted);
    }
}
