package com.ellelia.flowanalysis.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class PathUtil {
    private PathUtil() {}

    /**
     * @param sPath source path to be split into parts
     * @param sSeparator separator treated as partition point
     * @return array of path elements or <code>null</code> if
     * input parameter is <code>null</code>
     * @throws IllegalArgumentException if separator is missing.
     */
    public static String[] splitPath(String sPath, String sSeparator) throws IllegalArgumentException {
        // A null path gives null, while an empty path gives an empty array.
        if(sPath == null) {
            return null;
        }

        if(sSeparator == null || sSeparator.length() < 1) {
            throw new IllegalArgumentException("Missing separator.");
        }

        // Each character of sSeparator is a delimiter, and consecutive delimiters produce no empty
        // tokens, e.g. "/a//b/" gives [a, b].
        StringTokenizer st = new StringTokenizer(sPath, sSeparator);
        List<String> tokenList = new ArrayList<>();
        while(st.hasMoreTokens()) {
            String sToken = st.nextToken();
            tokenList.add(sToken);
        }
        
        String[] aToken = new String[tokenList.size()];
        return tokenList.toArray(aToken);
    }

    /**
     * Skip middle portion of path, returning only first & last parts of path
     * (first and last chunks separated by path separators) separated 
     * by path separator. If there were more than 2 chunks of path following ellipsis ('...')
     * is added as third part.
     * 
     * @param sPath
     * @return
     */
    public static String skipMiddle(String sPath) {
        // Example: "/usr/local/lib" gives "/usr/.../lib" and "a/b" gives "a/b"; a path with no
        // separator is returned as it is.
        if(sPath == null) {
            return null;
        }

        //will NOT work with mixed folder separators (slash and backslash)
        String separator = getSeparator(sPath);
        separator = separator != null ? separator : "/";
        String[] splitPath = splitPath(sPath, separator);
        StringBuilder sb = new StringBuilder();
        // Only a leading forward slash is kept; a leading backslash is dropped because the
        // tokenizer discards empty parts.
        if(sPath.startsWith("/")) { //starts from root folder
            sb.append('/');
        }
        if(splitPath.length > 0) {
            sb.append(splitPath[0]);
        }
        if(splitPath.length > 2) {
            sb.append(separator).append("..."); //$NON-NLS-1$
        }

        if(splitPath.length > 1) {
            sb.append(separator).append(splitPath[splitPath.length - 1]);
        }

        return sb.toString();
    }

    /**
     * Returns path separator in given <code>sPath</code>: <code>/</code> or <code>\</code>
     * or <code>null</code> if path does not contain any separator
     * 
     * @param sPath
     * @return char that is path separator: / or \
     */
    private static String getSeparator(String sPath) {
        // A forward slash wins when both kinds are present, so backslash parts of mixed paths are
        // not split.
        if(sPath.contains(IStringConstants.CHAR_FORWARDSLASH)) {
            return IStringConstants.CHAR_FORWARDSLASH;
        } else if(sPath.contains(IStringConstants.CHAR_BACKSLASH)) {
            return IStringConstants.CHAR_BACKSLASH;
        }

        return null;
    }

}
