/*
 * Precondition input with no line filter: matchLine accepts every line number, even
 * UNKNOWN_OUTPUTS, so only the base class's entry-point and file matchers narrow it.
 */
package com.ellelia.flowanalysis.common.precondition.io;

import java.util.List;

public class AllLinesInput extends PreconditionInput {

    public AllLinesInput(String sEntryPointMethod, String sEntryPointFileMatcher, String sTargetObjectType,
        String sLinePointFileMatcher, List<String> sMethodCallStrategy) {
        super(sEntryPointMethod, sEntryPointFileMatcher, sTargetObjectType, sLinePointFileMatcher, sMethodCallStrategy);
    }

    @Override
    public boolean matchLine(int line) {
        return true;
    }
}
