/*
 * Precondition input limited to listed line numbers; the array is kept as passed, not copied.
 */
package com.ellelia.flowanalysis.common.precondition.io;

import java.util.List;

public class SpecificLinesInput extends PreconditionInput {

    private final int[] _aLines;

    public SpecificLinesInput(String sEntryPointMethod, String sEntryPointFileMatcher, String sTargetObjectType,
        String sLinePointFileMatcher, int[] aLines, List<String> sMethodCallStrategy) {
        super(sEntryPointMethod, sEntryPointFileMatcher, sTargetObjectType, sLinePointFileMatcher, sMethodCallStrategy);
        _aLines = aLines;
    }

    @Override
    public boolean matchLine(int line) {
        // UNKNOWN_OUTPUTS (-1) never matches even if listed; otherwise a linear scan decides, so
        // lines {10, 25} match 25 but not 11.
        if (line == UNKNOWN_OUTPUTS) {
            return false;
        }

        for (int lineToCover : _aLines) {
            if (lineToCover == line) {
                return true;
            }
        }
        return false;
    }

}
