/*
 * Looks up the native charset once at class load from the native.encoding system property and
 * caches it, so getNativeEncoding returns that same Charset on every call.
 */
package com.ellelia.flowanalysis.common.util;

import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.nio.charset.Charset;

public class EncodingUtil {
    private static Charset _NATIVE_ENCODING = null;

    static {
        try {
            String sEncoding = System.getProperty("native.encoding");//$NON-NLS-1$
            if(sEncoding != null) {
                _NATIVE_ENCODING = Charset.forName(sEncoding);
            } else {
                _NATIVE_ENCODING = Charset.defaultCharset();
            }
        } catch(Throwable t) {
            // Any failure, such as an unknown or illegal charset name, falls back to the JVM
            // default charset.
            _NATIVE_ENCODING = Charset.defaultCharset();
            Logger.INSTANCE.error("Failed to get native charset. Use default charset " + _NATIVE_ENCODING.name(), t);//$NON-NLS-1$
        }
    }
    
    public static Charset getNativeEncoding() {
        return _NATIVE_ENCODING;
    }
}
