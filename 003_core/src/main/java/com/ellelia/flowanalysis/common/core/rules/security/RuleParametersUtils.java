/*
 * Fills a rule's ParameterizableMap with switches that turn tainted-data sources on or off for
 * security rules. The two ...ForCommonTaintedRule methods write fixed TRUE values for a hard-coded
 * list of TaintedDataCategory ids, plus FALSE for the isNumericalDataNotTainted key, without
 * reading any configuration. The other two read similar keys from the rule's test configuration
 * through RuleTestConfigParamsReader, and rule-id checks or boolean arguments decide which keys
 * are read. setValidatingSecurityParameter reads only the validatingMethods list. Every method
 * writes into the map it is given, returns nothing and keeps no state between calls.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.URuleId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/** 
 * Utilities for Coding Rule Parameters
 */
public class RuleParametersUtils {
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private RuleParametersUtils() {}

    /**
     * Writes TRUE for twenty source categories by id, so they are enabled whatever the test
     * configuration says. Unlike the config-reading method below, REFLECTION and ZIPENTRY are set
     * here for every rule, and validatingMethods is not written at all.
     */
    public static void setDefaultJtestSecurityParametersForCommonTaintedRule(Rule rule, ParameterizableMap params) {
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_FILES.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_GUI.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_PIPES.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_REFLECTION.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_REMOTE.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_SQL.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_SERVLET.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_STREAMS.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_SYSTEM.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_SPRING_PROPERTIES.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_JMS.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_CONSOLE.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_NATIVE.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_STRUTS_FORMS.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_NETWORK.getId(), Boolean.TRUE); 
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_SOCKET.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_ENTRY_POINT.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_SPRING_HTTP_REQUESTS.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_REMOTE_PARAMETER.getId(), Boolean.TRUE);
        params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_ZIPENTRY.getId(), Boolean.TRUE);

		// This key is a plain string rather than a TaintedDataCategory id. It is always written as
		// FALSE here, while the config-reading methods read it only when their
		// isNumericalDataNotTainted argument is true.
		params.setBooleanValue("isNumericalDataNotTainted", Boolean.FALSE);
    }
    
    /**
     * Instead of fixed values, each key comes from the rule's test configuration through
     * addBooleanParamFromTestConfig. The original rule id, taken from the rule description,
     * selects two rule-specific cases below, and every other category is read for all rules.
     * Example: for BD.SECURITY.TDFNAMES both the reflection key and the zip-entry key are read,
     * while for BD.SECURITY.TDRFL reflection is skipped and zip-entry is not read.
     */
    public static void setDefaultJtestSecurityParameters(Rule rule, ParameterizableMap params, boolean isNumericalDataNotTainted) {
    	IRuleDescription ruleDescription = rule.getRuleDescription();
        String originalRuleId = URuleId.getOriginalRuleId(ruleDescription);
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_FILES.getId());
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_GUI.getId());
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_PIPES.getId());
        // Reflection is read for every rule except BD.SECURITY.TDRFL, so this method puts no value
        // under that key for that rule.
        if (!"BD.SECURITY.TDRFL".equals(originalRuleId)) {
    		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_REFLECTION.getId());
        }
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_REMOTE.getId());
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_SQL.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_SERVLET.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_STREAMS.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_SYSTEM.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_SPRING_PROPERTIES.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_JMS.getId());
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_CONSOLE.getId());
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_NATIVE.getId());
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_STRUTS_FORMS.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_NETWORK.getId()); 
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_SOCKET.getId());
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_ENTRY_POINT.getId());
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_SPRING_HTTP_REQUESTS.getId());
        // The validatingMethods list is read with addDefaults fixed at false, whereas
        // setValidatingSecurityParameter lets the caller choose.
        RuleTestConfigParamsReader.addListParamFromTestConfig(rule, params, "validatingMethods", /*addDefaults=*/false);
        RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_REMOTE_PARAMETER.getId());
        
		// This key is read only when the caller passes true; with false the method adds nothing
		// for it.
		if (isNumericalDataNotTainted) {
		 	RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, "isNumericalDataNotTainted");
        }
        
        // Zip-entry sources are read for this one rule id only. equals is called on the literal,
        // so a null original id simply fails the test instead of throwing.
        if ("BD.SECURITY.TDFNAMES".equals(originalRuleId)) {
       		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_ZIPENTRY.getId());
        }
    }
    
    /**
     * Sets a shorter fixed list of ten categories. It includes LOW_LEVEL and RANDOM, which the
     * twenty-entry method above does not set, and leaves out categories such as GUI, SQL and
     * SERVLET.
     */
    public static void setDefaultCtestSecurityParametersForCommonTaintedRule(Rule rule, ParameterizableMap params) {
            params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_FILES.getId(), Boolean.TRUE);
            params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_PIPES.getId(), Boolean.TRUE);
            params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_STREAMS.getId(), Boolean.TRUE);
            params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_LOW_LEVEL.getId(), Boolean.TRUE);
            params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_RANDOM.getId(), Boolean.TRUE);
            params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_CONSOLE.getId(), Boolean.TRUE);
            params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_SYSTEM.getId(), Boolean.TRUE);
            params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_ENTRY_POINT.getId(), Boolean.TRUE);
            params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_NETWORK.getId(), Boolean.TRUE);
            params.setBooleanValue(TaintedDataCategory.TAINTED_DATA_SOURCE_SOCKET.getId(), Boolean.TRUE);
            params.setBooleanValue("isNumericalDataNotTainted", Boolean.FALSE);
    }
    

    /**
     * Reads from the test configuration the same ten categories that the fixed-value method above
     * sets, with no rule-id checks. The two flags decide whether validatingMethods and
     * isNumericalDataNotTainted are also read. For example, (false, true) reads the ten categories
     * plus the numeric key and leaves validatingMethods untouched.
     */
    public static void setDefaultCtestSecurityParameters(Rule rule, ParameterizableMap params, boolean isListValidatingMethods, boolean isNumericalDataNotTainted) {
            RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_FILES.getId());
            RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_PIPES.getId());
            RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_STREAMS.getId());
            RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_LOW_LEVEL.getId());
            RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_RANDOM.getId());
            RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_CONSOLE.getId());
            RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_SYSTEM.getId());
            RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_ENTRY_POINT.getId());
            RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_NETWORK.getId());
            RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_SOCKET.getId());
            if (isListValidatingMethods) {
                RuleTestConfigParamsReader.addListParamFromTestConfig(rule, params, "validatingMethods", /*addDefaults=*/false);
            }

            if (isNumericalDataNotTainted) {
                RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, "isNumericalDataNotTainted");
            }
    }  

    /**
     * Reads only validatingMethods, and addDefaults is passed straight to the reader; the other
     * methods that read this list fix it at false.
     */
    public static void setValidatingSecurityParameter(Rule rule, ParameterizableMap params, boolean addDefaults) {
        RuleTestConfigParamsReader.addListParamFromTestConfig(rule, params, "validatingMethods", addDefaults);
    }    
}
