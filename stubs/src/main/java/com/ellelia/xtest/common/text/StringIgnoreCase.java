/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.text;

import java.util.Locale;

/**
 * A string key whose equality and hash code may ignore case, e.g. for names of files on a
 * case-insensitive file system. The original spelling is kept and returned by {@link #getValue()}.
 */
public final class StringIgnoreCase {

    private final String _sValue;
    private final boolean _bIgnoreCase;
    private final String _sKey;

    /**
     * @param sValue the string, not null
     * @param bIgnoreCase true to compare case-insensitively, false to compare as plain strings
     */
    public StringIgnoreCase(String sValue, boolean bIgnoreCase) {
        _sValue = sValue;
        _bIgnoreCase = bIgnoreCase;
        _sKey = bIgnoreCase ? sValue.toLowerCase(Locale.ROOT) : sValue;
    }

    public String getValue() {
        return _sValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StringIgnoreCase)) {
            return false;
        }
        StringIgnoreCase other = (StringIgnoreCase) obj;
        return _bIgnoreCase == other._bIgnoreCase && _sKey.equals(other._sKey);
    }

    @Override
    public int hashCode() {
        return _sKey.hashCode();
    }

    @Override
    public String toString() {
        return _sValue;
    }
}
