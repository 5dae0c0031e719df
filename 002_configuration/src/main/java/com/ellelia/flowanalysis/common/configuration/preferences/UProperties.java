package com.ellelia.flowanalysis.common.configuration.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

/**
 * Uses properties as values of configuration options specific to the FlowAnalysis project.
 */
public final class UProperties {

    /**
     * The map contains all wrong values parsed with calling routines.
     */
    private static HashMap<String, String[]> _wrongValueMap = new HashMap<>();

    /**
     * Retrieves a property value and converts it to a boolean.
     * The FA configuration class is used.
     * @param sKey Property key.
     * @param bDefault Default value.
     * @return Boolean value.
     */
    public static boolean getBoolean(String sKey, boolean bDefault) {
        // Reads from the shared local settings of FAGlobalProperties, so the result follows
        // whatever those settings hold at call time.
        return getBoolean(FAGlobalProperties.INSTANCE.getLocalSettingsProperties(), sKey, bDefault);
    }

    /**
     * Retrieves a property value and converts it to a boolean.
     * @param properties Properties container.
     * @param sKey Property key.
     * @param bDefault Default value.
     * @return Boolean value.
     */
    public static boolean getBoolean(Properties properties, String sKey, boolean bDefault) { 

        // A key that is absent, or whose value is not a String, falls back to the default; any
        // other present value is false unless it reads "true" in any case, so "yes" or "1" yield
        // false, not the default.
        if (properties.containsKey(sKey)) {
            String value = properties.getProperty(sKey);
            if (value != null) {
                return "true".equalsIgnoreCase(value.trim());
            }
        }

        return bDefault;
    }

    /**
     * Retrieves a property value and converts it to an int.
     * @param properties Properties container.
     * @param sKey Property key.
     * @param iDefault Default value.
     * @return Converted integer value.
     */
    public static int getInt(Properties properties, String sKey, int iDefault) {
        return getInt(properties, sKey, iDefault, null, null);
    }

    /**
     * Retrieves a property value and converts it to an int.
     * @param properties Properties container.
     * @param sKey Property key.
     * @param iDefault Default value.
     * @param minValue Minimum possible value. Can be null if the minimum is not limited.
     * @param maxValue Maximum possible value. Can be null if the maximum is not limited.
     * @return Converted integer value.
     */
    public static int getInt(
            Properties properties, 
            String sKey, 
            int iDefault, 
            Integer minValue, 
            Integer maxValue) { 

        if (properties.containsKey(sKey)) {
            boolean bWrongValue = false;
            int value = iDefault;

            try {
                // Surrounding spaces are trimmed before parsing, so " 42 " gives 42. A value
                // outside the optional bounds is treated like an unparsable one.
                value = Integer.parseInt(properties.getProperty(sKey).trim());
                if ((minValue != null && value < minValue)
                        || (maxValue != null && value > maxValue)) {
                    bWrongValue = true;
                }
            }
            catch (NumberFormatException nfe) {
                bWrongValue = true;
            }

            if (bWrongValue) {
                // Records the raw text and the default that replaced it; a later bad value for the
                // same key overwrites this entry.
                String[] messages = new String[] {properties.getProperty(sKey), Integer.toString(iDefault)};
                _wrongValueMap.put(sKey, messages);
                return iDefault;
            }
            else {
                return value;
            }
        }
        else {
            return iDefault;
        }
    }

    /**
     * Retrieves a property value that contains a list of numbers separated by commas.
     * @param properties Properties container.
     * @param sKey Property key.
     * @param sDefault Default comma separated values of the property.
     * @return Converted list of integers.
     */
    public static List<Integer> getIntegersList(Properties properties, String sKey, String sDefault) {
        Optional<String> property = Optional.ofNullable(properties.getProperty(sKey));
        if (property.isPresent()) {
            String sParam = property.get().trim();
            // A present but blank value deliberately yields an empty list rather than the default.
            if (sParam.isEmpty()) {
                return new ArrayList<Integer>();
            }
            // If any element fails to parse, the whole value is rejected and the default list is
            // parsed instead; "1,x,3" gives the default, not [1, 3].
            List<Integer> result = convertStringToIntegersList(sParam, sKey, sDefault);
            if (!result.isEmpty()) {
                return result;
            }
        }
        // The default string is parsed the same way, so a malformed default yields an empty list
        // and records itself as the wrong value.
        return convertStringToIntegersList(sDefault, sKey, sDefault);
    }

    private static List<Integer> convertStringToIntegersList(String sParam, String sKey, String sDefault) {
        List<Integer> integers = new ArrayList<Integer>();
        if (sParam != null) {
            // Splitting "5," gives only ["5"], since trailing empty strings are dropped, but
            // "5,,6" has an empty element that fails to parse and rejects the whole list.
            for (String param : sParam.split(",")) {
                try {
                    integers.add(Integer.parseInt(param.trim()));
                } catch (NumberFormatException nfe) {
                    String[] messages = new String[] {sParam, sDefault};
                    _wrongValueMap.put(sKey, messages);
                    return new ArrayList<Integer>();
                }
            }
        }
        return integers;
    }

    /**
     * Retrieves a property value and converts it to a long.
     * @param properties Properties container.
     * @param sKey Property key.
     * @param iDefault Default value.
     * @return Converted long value.
     */
    public static long getLong(Properties properties, String sKey, long iDefault) {
        if (properties.containsKey(sKey)) {
            try {
                // Unlike getInt, no range is checked; any value that parses as a long is returned.
                return Long.parseLong(properties.getProperty(sKey).trim());
            }
            catch (NumberFormatException nfe) {
                String[] messages = new String[] {properties.getProperty(sKey), Long.toString(iDefault)};
                _wrongValueMap.put(sKey, messages);
                return iDefault;
            }
        } else {
            return iDefault;
        }
    }

    /**
     * Retrieves a property value and converts it to a double.
     * @param properties Properties container.
     * @param sKey Property key.
     * @param dDefault Default value.
     * @return Converted double value.
     */
    public static double getDecimal(Properties properties, String sKey, double dDefault) {
        if (properties.containsKey(sKey)) {
            try {
                String number = properties.getProperty(sKey).trim();
                // Accepts a comma as the decimal separator, so "0,5" gives 0.5; text with both a
                // comma and a dot, such as "1,000.5", becomes "1.000.5" and falls back to the
                // default.
                number = number.replace(",", ".");
                return Double.parseDouble(number);
            }
            catch (NumberFormatException nfe) {
                String[] messages = new String[] {properties.getProperty(sKey), Double.toString(dDefault)};
                _wrongValueMap.put(sKey, messages);
                return dDefault;
            }
        } else {
            return dDefault;
        }
    }

    /**
     * Retrieves a property value and converts it to a string.
     * The comparison is case-sensitive.
     * @param properties Properties container.
     * @param sKey Property key.
     * @param sDefault Default value.
     * @param correctKeys Set of possible string values that are accepted or null if any value is acceptable.
     * @return String value.
     */
    public static String getString(Properties properties, String sKey, String sDefault, String[] correctKeys) { 
        Optional<String> property = Optional.ofNullable(properties.getProperty(sKey));
        if (property.isPresent()) {
            String result = property.get().trim();
            // Matching is on the trimmed value and is case-sensitive; the accepted list is checked
            // twice with the same test.
            if (correctKeys == null // no predefined values.
                    || Arrays.asList(correctKeys).contains(result) // property in set of predefined keys.
                    || Arrays.asList(correctKeys).contains(result)) {
                return result;
            } else {
                // The stored text is the trimmed value, unlike the numeric getters, which store
                // the raw one.
                String[] messages = new String[] {result, sDefault};
                _wrongValueMap.put(sKey, messages);
                return sDefault;
            }
        } else {
            return sDefault;
        }
    }

    /**
     * Gets map that contains all wrong values parsed with calling routines.
     * @return Wrong values map.
     */
    public static HashMap<String, String[]> getWrongValueMap() {
        // Returns the live static map, not a copy, so callers see later additions and can change
        // it.
        return _wrongValueMap;
    }

    /**
     * Put (sKey, sValue) to _wrongValueMap, if it does not contain a mapping for the same sKey.
     * @param sKey The mapping key.
     * @param sValue The mapping value.
     */
    public static void addWrongValue(String sKey, String[] sValue) {
        // Unlike the getters, this keeps the first recorded entry for a key instead of overwriting
        // it.
        if (!_wrongValueMap.containsKey(sKey)) {
            _wrongValueMap.put(sKey, sValue);
        }
    }

}
