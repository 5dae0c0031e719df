/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.text;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return true if sSubString occurs in sText; the comparison ignores case unless bCaseSensitive
     */
    public static boolean isSubString(String sText, String sSubString, boolean bCaseSensitive) {
        if (bCaseSensitive) {
            return sText.contains(sSubString);
        }
        int iSubLength = sSubString.length();
        for (int i = 0, iLast = sText.length() - iSubLength; i <= iLast; i++) {
            if (sText.regionMatches(true, i, sSubString, 0, iSubLength)) {
                return true;
            }
        }
        return false;
    }
}
