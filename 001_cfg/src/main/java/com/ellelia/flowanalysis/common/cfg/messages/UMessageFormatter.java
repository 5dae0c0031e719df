package com.ellelia.flowanalysis.common.cfg.messages;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

/**
 * Collections of some shortcuts for formatting messages.
 */
public final class UMessageFormatter {

    private UMessageFormatter() {

    }

    /**
     * @param method The method whose name is used.
     * @return The name of method return value
     */
    public static String formatReturnedValueName(IModelMethod method) {
        // Delegates to the String overload so both forms yield identical text for the same name.
        String sMethodName = method.getName();
        return formatReturnedValueName(sMethodName);
    }

    public static String formatReturnedValueName(String sMethodName) {
        // The pattern receives the method name as its only argument, index 0.
        return UFormat.format(Messages.RETURNED_VALUE_PATTERN, new Object[]{sMethodName});
    }

    /**
     * @param method The method whose name is used.
     * @param parameterNumber The number of parameter.
     * @return The name of method parameter
     */
    public static String formatParameterName(IModelMethod method, int parameterNumber) {
        String sMethodName = method.getName();
        return formatParameterName(sMethodName, parameterNumber);
    }

    public static String formatParameterName(String sMethodName, int parameterNumber) {
        // The pattern receives the parameter number as argument 0 and the method name as argument
        // 1, so the pattern text must use those indices in that order.
        return UFormat.format(Messages.PARAMETER_PATTERN, new Object[]{Integer.toString(parameterNumber), sMethodName});
    }

}
