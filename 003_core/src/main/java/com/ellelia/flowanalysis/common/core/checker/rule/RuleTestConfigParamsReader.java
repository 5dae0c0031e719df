/*
 * Fills a ParameterizableMap with a rule's parameters, each read from the global test
 * configuration under a key made of the rule id, the rule's separator and the parameter name, in
 * that order. Each public method looks up the rule description's default for the parameter,
 * converts it, and passes it to a private overload that queries FAGlobalProperties and stores the
 * typed value in the map under the bare parameter name. When the test configuration has no entry,
 * the default is stored instead. For boolean, numeric and list parameters, a missing default is
 * logged and replaced by false, zero or an empty string. List parameters are decoded through
 * UTableViewer, and method lists are also cleared of entries that have no method name.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.standards.UTableViewer;
import com.ellelia.flowanalysis.common.language.models.ElementInfo;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class RuleTestConfigParamsReader {

    /**
     * Private constructor: every member is static, so no instance is needed.
     */
    private RuleTestConfigParamsReader() {
    }

    /**
     * Reads the raw string rather than calling a typed getter, so an absent entry (null) falls
     * back to bDefault. A present value goes through Boolean.parseBoolean, so anything other than
     * "true" in any letter case, such as "yes", becomes false.
     */
    private static void addBooleanParamFromTestConfig(Rule rule, ParameterizableMap map,
            String sParam, boolean bDefault) {
        final String key = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sParam;
        final String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString(key, null);
        boolean bValue = bDefault;
        if (sValue != null) {
            bValue = Boolean.parseBoolean(sValue);
        }
        map.setBooleanValue(sParam, bValue);
    }

    public static void addBooleanParamFromTestConfig(Rule rule, ParameterizableMap map, String sParam) {
        // The default from the rule description is parsed the same way, so a missing default gives
        // false, since Boolean.parseBoolean(null) is false.
        addBooleanParamFromTestConfig(rule, map, sParam, Boolean.parseBoolean(getRuleDefaultParameter(rule, sParam)));
    }

    private static void addIntegerParamFromTestConfig(Rule rule, ParameterizableMap map, String sRuleKey,
            int iDefault) {
        final String sTestConfigKey = rule.getRuleDescription().getRuleId() +
                rule.getRuleDescription().getSeparator() + sRuleKey;
        // The typed getter receives the fallback itself, so parsing the configured value and
        // handling its absence both happen inside FAGlobalProperties.
        final int iValue = FAGlobalProperties.INSTANCE.getIntegerTestConfigProperty(sTestConfigKey, iDefault);
        map.setIntegerValue(sRuleKey, iValue);
    }

    public static void addIntegerParamFromTestConfig(Rule rule, ParameterizableMap map, String sRuleKey) {
        final String defaultValue = getRuleDefaultParameter(rule, sRuleKey);
        // A missing default becomes 0. A default that is not a plain integer, such as "10.5",
        // makes Integer.parseInt throw NumberFormatException before the configuration is
        // consulted.
        addIntegerParamFromTestConfig(rule, map, sRuleKey,defaultValue == null?0:Integer.parseInt(defaultValue));
    }

    private static void addIntegersListParamFromTestConfig(ParameterizableMap map, String sTestConfigKey,
            String sRuleKey, String sDefault) {
        // The default is passed as an unparsed string, possibly null, and turning it into a list
        // is left to FAGlobalProperties.
        final List<Integer> iValues = FAGlobalProperties.INSTANCE.getIntegersListTestConfigProperty(sTestConfigKey,
                sDefault);
        map.setIntegersListValue(sRuleKey, iValues);
    }

    public static void addIntegersListParamFromTestConfig(Rule rule, ParameterizableMap map, String sRuleKey) {
        final String sTestConfigKey = rule.getRuleDescription().getRuleId() +
                rule.getRuleDescription().getSeparator() + sRuleKey;
        addIntegersListParamFromTestConfig(map, sTestConfigKey, sRuleKey,
                getRuleDefaultParameter(rule, sRuleKey));
    }

    private static void addDecimalParamFromTestConfig(Rule rule, ParameterizableMap map, String sRuleKey,
            double dDefault) {
        final String sTestConfigKey = rule.getRuleDescription().getRuleId() +
                rule.getRuleDescription().getSeparator() + sRuleKey;
        final double dValue = FAGlobalProperties.INSTANCE.getDecimalTestConfigProperty(sTestConfigKey, dDefault);
        map.setDoubleValue(sRuleKey, dValue);
    }

    public static void addDecimalParamFromTestConfig(Rule rule, ParameterizableMap map, String sRuleKey) {
        final String defaultValue = getRuleDefaultParameter(rule, sRuleKey);
        // As for integers: a null default gives 0.0, and a malformed one throws
        // NumberFormatException from Double.parseDouble.
        addDecimalParamFromTestConfig(rule, map, sRuleKey,defaultValue == null ? 0D : Double.parseDouble(defaultValue));
    }

    private static void addLongParamFromTestConfig(Rule rule, ParameterizableMap map, String sRuleKey, long lDefault) {
        final String sTestConfigKey = rule.getRuleDescription().getRuleId() +
                rule.getRuleDescription().getSeparator() + sRuleKey;
        final long lValue = FAGlobalProperties.INSTANCE.getLongTestConfigProperty(sTestConfigKey, lDefault);
        map.setLongValue(sRuleKey, lValue);
    }

    public static void addLongParamFromTestConfig(Rule rule, ParameterizableMap map, String sRuleKey) {
        final String defaultValue = getRuleDefaultParameter(rule, sRuleKey);
        // Same pattern with Long.parseLong: a null default gives 0L.
        addLongParamFromTestConfig(rule, map, sRuleKey,defaultValue == null ? 0L : Long.parseLong(defaultValue));
    }

    public static void addParamFromTestConfig(Rule rule, ParameterizableMap map, String sRuleKey) {
        final String sTestConfigKey = rule.getRuleDescription().getRuleId() +
                rule.getRuleDescription().getSeparator() + sRuleKey;
        // Stores the value as a string. The default may be null here, and no set of accepted
        // values is passed.
        addParamFromTestConfig(map, sTestConfigKey, sRuleKey, getRuleDefaultParameter(rule, sRuleKey), null);
    }

    private static void addParamFromTestConfig(ParameterizableMap map, String sTestConfigKey, String sRuleKey,
            String sDefault, String[] correctValue) {
        final String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString(sTestConfigKey, sDefault,
                correctValue);
        map.setStringValue(sRuleKey, sValue);
    }

    private static void addListParamFromTestConfig(Rule rule, ParameterizableMap map, String sParam, String sDefault,
            boolean bSkipDisabledElements) {
        final String key = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sParam;
        String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString(key, null);
        // A null result means the key is absent, so the rule default is used. A configured value
        // replaces the default entirely rather than being merged with it.
        if (sValue == null) {
            sValue = sDefault;
        }
        // The decoder receives the full rule-qualified key as well as the value, while the map
        // entry is keyed by the bare parameter name.
        map.setListValue(sParam, UTableViewer.decodePrefStoreDescriptor(key, sValue, bSkipDisabledElements));
    }

    public static void addListParamFromTestConfig(Rule rule, ParameterizableMap map, String sParam,
            boolean bSkipDisabledElements) {
        String sParamDefaultValue = getRuleDefaultParameter(rule, sParam);
        // A missing default becomes an empty string, so the decoder always receives non-null text.
        sParamDefaultValue = sParamDefaultValue == null ? "" : sParamDefaultValue;
        addListParamFromTestConfig(rule, map, sParam, sParamDefaultValue, bSkipDisabledElements);
    }

    private static void addMethodsListParamFromTestConfig(Rule rule, ParameterizableMap map, String sParam,
            String sDefault, boolean bSkipDisabledElements) {
        final String key = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sParam;
        String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString(key, null);
        if (sValue == null) {
            sValue = sDefault;
        }
        final List<IElementInfo> result = UTableViewer.decodePrefStoreDescriptorForMethods(key, sValue,
                bSkipDisabledElements);
        // Bad entries are collected first and removed after the loop, because removing from result
        // inside the for-each loop would throw ConcurrentModificationException.
        final List<IElementInfo> corruptedElements = new ArrayList<>();
        for (IElementInfo element : result) {
            // An element is kept only if it is an ElementInfo whose method name value is non-null.
            // Any other IElementInfo implementation is dropped as well, and each dropped element
            // logs its own warning.
            if (element instanceof ElementInfo) {
                if (((ElementInfo) element).getMethodName().getValue() != null) {
                    continue;
                }
            }
            Logger.INSTANCE.warn("Incorrect model definition, method name cannot be empty. It will be removed from "
                    + "analysis. key: " + key + "; value: " + sValue);
            corruptedElements.add(element);
        }
        // removeAll changes the decoder's list in place, so that list must be modifiable. Any
        // element equal to a corrupted one is removed too.
        result.removeAll(corruptedElements);
        map.setListValue(sParam, result);
    }

    public static void addMethodsListParamFromTestConfig(Rule rule, ParameterizableMap map, String sParam,
            boolean bSkipDisabledElements) {
        String sParamDefaultValue = getRuleDefaultParameter(rule, sParam);
        sParamDefaultValue = sParamDefaultValue == null ? "" : sParamDefaultValue;
        addMethodsListParamFromTestConfig(rule, map, sParam, sParamDefaultValue, bSkipDisabledElements);
    }

    /**
     * True only when the test configuration has an entry for the rule-qualified key. Rule defaults
     * are not consulted.
     */
    public static boolean containsParamInTestConfig(Rule rule, String sParam) {
        final String key = rule.getRuleDescription().getRuleId() + rule.getRuleDescription().getSeparator() + sParam;
        final String sValue = FAGlobalProperties.INSTANCE.getTestConfigPropertyString(key, null);
        return sValue != null;
    }

    /**
     * Returns null when the rule description has no default for the parameter. That case is logged
     * as an error, except for the parameter named nullReturners, and callers substitute their own
     * fallback.
     */
    private static String getRuleDefaultParameter(Rule rule, String sParam) {
        final String defaultParameter = rule.getRuleDescription().getDefaultParameters().get(sParam);
        if (defaultParameter == null && !"nullReturners".equals(sParam)) {
            Logger.INSTANCE.error("Parameter " + sParam + " does not exist for " + rule.getRuleDescription().getRuleId() + " rule!");
        }
        return defaultParameter;
    }
}
