/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.text;

/**
 * Character helpers for writing characters as escape digits.
 */
public final class CharUtil {

    private CharUtil() {
    }

    /**
     * @return the character code as octal digits, left-padded with zeros to at least three digits,
     *         e.g. '\n' gives "012"
     */
    public static String charToThreeDigitOctal(char c) {
        return pad(Integer.toOctalString(c), 3);
    }

    /**
     * @return the character code as four hexadecimal digits, e.g. '\u00e9' gives "00E9"
     */
    public static String charToFourDigitHex(char c) {
        return pad(Integer.toHexString(c).toUpperCase(), 4);
    }

    private static String pad(String sDigits, int iLength) {
        StringBuilder sb = new StringBuilder(iLength);
        for (int i = sDigits.length(); i < iLength; i++) {
            sb.append('0');
        }
        return sb.append(sDigits).toString();
    }
}
