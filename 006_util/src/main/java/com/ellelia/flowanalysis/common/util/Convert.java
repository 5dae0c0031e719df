package com.ellelia.flowanalysis.common.util;

import java.util.Base64;

/**
 * Conversions between binary data and its text forms.
 */
public final class Convert {

    private Convert() {
    }

    /**
     * Encodes the given bytes as standard Base64 text (RFC 4648 alphabet with '+' and '/',
     * padded with '=').
     *
     * @param aBytes bytes to encode
     * @return Base64 text of the bytes
     */
    public static String toBase64String(byte[] aBytes) {
        // The basic encoder adds no line breaks, so the whole text is one line; a null array
        // throws NullPointerException.
        return Base64.getEncoder().encodeToString(aBytes);
    }
}
