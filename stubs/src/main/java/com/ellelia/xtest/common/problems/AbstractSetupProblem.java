/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.problems;

import com.ellelia.xtest.results.api.ISetupResult;

/**
 * A problem in the setup of a run (bad settings, a missing licence, failed inputs...) that is
 * reported to the user apart from the analysis results.
 */
public abstract class AbstractSetupProblem implements ISetupResult {

    private final String _sType;
    private final String _sMessage;
    private final int _iSeverity;

    /**
     * @param sType identifier of the kind of problem
     * @param sMessage text shown to the user
     * @param iSeverity severity level of the problem
     */
    protected AbstractSetupProblem(String sType, String sMessage, int iSeverity) {
        _sType = sType;
        _sMessage = sMessage;
        _iSeverity = iSeverity;
    }

    public String getType() {
        return _sType;
    }

    public String getMessage() {
        return _sMessage;
    }

    public int getSeverity() {
        return _iSeverity;
    }

    @Override
    public String toString() {
        return _sType + ": " + _sMessage;
    }
}
