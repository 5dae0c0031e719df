package com.ellelia.flowanalysis.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class for hashing.
 */
public class UHashing {
    private static final String _ALGORITHM = "MD5"; //$NON-NLS-1$    
    
    /**
     * Creates Base64 encoded hash of given key.
     *
     * @param keyToBeHashed
     * @return created element key hash
     * @throws NoSuchAlgorithmException 
     */
    public static String hashElement(String keyToBeHashed) throws NoSuchAlgorithmException {
        // A new digest is created for each call because MessageDigest instances are not
        // thread-safe.
        MessageDigest messageDigest = MessageDigest.getInstance(_ALGORITHM);
        // The bytes depend on the native encoding, so non-ASCII keys can hash differently on
        // different platforms; a null key throws.
        messageDigest.update(keyToBeHashed.getBytes(EncodingUtil.getNativeEncoding()));

        return Convert.toBase64String(messageDigest.digest());
    }
}
