package com.ellelia.flowanalysis.common.precondition.io;

import com.ellelia.flowanalysis.common.util.matcher.FileMatcher;
import com.ellelia.flowanalysis.common.util.matcher.WildcardMatcher;

import java.util.List;

/**
 * Filter read from the user's input: entry method, entry file, target type, file of the lines to
 * cover, and which lines.
 */
public abstract class PreconditionInput {

    private final WildcardMatcher _entryPointMethodMatcher;
    private final FileMatcher _entryPointFileMatcher;
    private final FileMatcher _fileMatcher; // code to cover

    private String _sEntryPointMethod;
    private String _sEntryPointFile;
    private String _sTargetObjectType;

    /**
     * Line value meaning the location is not known. SpecificLinesInput never matches it.
     */
    public static final int UNKNOWN_OUTPUTS = -1;

    public PreconditionInput(String sEntryPointMethod, String sEntryPointFileMatcher, String sTargetObjectType,
        String sLinePointFileMatcher, List<String> sMethodCallStrategies) {
        _sEntryPointMethod = sEntryPointMethod;
        _sEntryPointFile = sEntryPointFileMatcher;
        _sTargetObjectType = sTargetObjectType;
        // The pattern is stripped of whitespace, the same as the signatures matched against it, so
        // spacing differences do not matter. A null method would throw here.
        _entryPointMethodMatcher = new WildcardMatcher(new String[] {cleanSignature(sEntryPointMethod)});
        _entryPointFileMatcher = new FileMatcher(new String[] {sEntryPointFileMatcher});
        _fileMatcher = new FileMatcher(new String[] {sLinePointFileMatcher});
    }

    public abstract boolean matchLine(int line);

    public String getEntryPointMethod() {
        return _sEntryPointMethod;
    }

    public String getEntryPointFile() {
        return _sEntryPointFile;
    }

    public String getTargetObjectType() {
        return _sTargetObjectType;
    }

    /**
     * Transforms method signature to form widely used by FA and other utilities: removes all whitespace
     * 
     * @param signature signature of method
     * @return clean signature
     */
    private String cleanSignature(String signature) {
        // For example "a.B.m( int, long )" becomes "a.B.m(int,long)".
        return signature.replaceAll("\\s+", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Entry point is expected as:
     * {@code package name.ClassName.methodName(parameter_desc)}
     *
     * @param signature method signature (with spaces)
     * @return true if precondition holds for given entry point
     */
    public boolean matchEntryPoint(String signature) {
        signature = cleanSignature(signature);
        return _entryPointMethodMatcher.matches(signature);
    }

    public boolean matchEntryFile(String sPath) {
        return _entryPointFileMatcher.matches(sPath);
    }

    public boolean matchLineFile(String sPath) {
        return _fileMatcher.matches(sPath);
    }
}
