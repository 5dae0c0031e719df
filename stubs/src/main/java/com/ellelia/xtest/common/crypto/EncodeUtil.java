/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.crypto;

/**
 * Encoding of binary data as text.
 */
public final class EncodeUtil {

    private static final char[] _HEX_DIGITS = "0123456789abcdef".toCharArray();

    private EncodeUtil() {
    }

    /**
     * @return two lower-case hexadecimal digits per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0";
     *         "null" for a null array
     */
    public static String hexEncode(byte[] aData) {
        if (aData == null) {
            return "null";
        }
        char[] aResult = new char[aData.length * 2];
        for (int i = 0; i < aData.length; i++) {
            aResult[2 * i] = _HEX_DIGITS[(aData[i] >> 4) & 0x0f];
            aResult[2 * i + 1] = _HEX_DIGITS[aData[i] & 0x0f];
        }
        return new String(aResult);
    }
}
