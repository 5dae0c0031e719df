/*
 * Fills a rule's parameter map with security settings read from the test configuration for that
 * rule. It adds one boolean per tainted-data source category, ten in all, taken from both the
 * common and the C++ category sets. Two more entries are added only when the matching boolean
 * argument is true. Callers pass in the map their superclass built and keep using that same map.
 */
package com.ellelia.flowanalysis.cpp.core.utils;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.security.TaintedDataCategory;
import com.ellelia.flowanalysis.cpp.core.language.security.CppTaintedDataCategory;

public class RuleParametersUtils {
	
	/**
	 * Each flag only adds a parameter; when a flag is false, its key is not read at all. In this
	 * document, the buffer rules pass false for both flags, and SecurityIncorrectFormatLimitsRule
	 * passes true only for bNumericalDataNotTainted.
	 */
	public static void setDefaultCtestSecurityParameters(Rule rule, ParameterizableMap params,
	                                                     boolean bValidatingMethods, 
	                                                     boolean bNumericalDataNotTainted) {
		
		// Each call reads a boolean for this rule from the test configuration under the category's
		// id and puts it into params.
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_FILES.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_PIPES.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_STREAMS.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, CppTaintedDataCategory.TAINTED_DATA_SOURCE_LOW_LEVEL.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, CppTaintedDataCategory.TAINTED_DATA_SOURCE_RANDOM.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_CONSOLE.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_SYSTEM.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_ENTRY_POINT.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_NETWORK.getId());
		RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, TaintedDataCategory.TAINTED_DATA_SOURCE_SOCKET.getId());
		
		if (bValidatingMethods) {
			// validatingMethods is read as a list rather than as a boolean, unlike every other
			// entry here.
			RuleTestConfigParamsReader.addListParamFromTestConfig(rule, params, "validatingMethods", false);
		}
		if (bNumericalDataNotTainted) {
			// This one boolean is keyed by a literal name instead of a category id.
			RuleTestConfigParamsReader.addBooleanParamFromTestConfig(rule, params, "isNumericalDataNotTainted");
		}
	}
	
}
