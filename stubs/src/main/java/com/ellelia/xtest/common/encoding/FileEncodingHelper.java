/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.encoding;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the character encoding of source files. This stand-in reads it from the byte order mark
 * at the start of the file; the configuration context is taken for the caller's sake but holds
 * nothing this stand-in reads.
 */
public class FileEncodingHelper {

    public FileEncodingHelper(ITestConfigurationServiceContext context) {
    }

    /**
     * @return the name of the encoding given by the file's byte order mark, or null when the file
     *         has none or cannot be read
     */
    public String getEncoding(File file) {
        byte[] aBom = new byte[4];
        int iRead = 0;
        try (InputStream stream = new FileInputStream(file)) {
            int n;
            while (iRead < aBom.length && (n = stream.read(aBom, iRead, aBom.length - iRead)) > 0) {
                iRead += n;
            }
        } catch (IOException e) {
            return null;
        }
        if (startsWith(aBom, iRead, 0xEF, 0xBB, 0xBF)) {
            return "UTF-8";
        }
        if (startsWith(aBom, iRead, 0x00, 0x00, 0xFE, 0xFF)) {
            return "UTF-32BE";
        }
        if (startsWith(aBom, iRead, 0xFF, 0xFE, 0x00, 0x00)) {
            return "UTF-32LE";
        }
        if (startsWith(aBom, iRead, 0xFE, 0xFF)) {
            return "UTF-16BE";
        }
        if (startsWith(aBom, iRead, 0xFF, 0xFE)) {
            return "UTF-16LE";
        }
        return null;
    }

    private static boolean startsWith(byte[] aData, int iLength, int... aPrefix) {
        if (iLength < aPrefix.length) {
            return false;
        }
        for (int i = 0; i < aPrefix.length; i++) {
            if ((aData[i] & 0xFF) != aPrefix[i]) {
                return false;
            }
        }
        return true;
    }
}
