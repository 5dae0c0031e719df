/*
 * Signals that a fact cannot hold during symbolic simulation; it only forwards a message,
 * optionally with extra information, to SymbolicSimulationException.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.SymbolicSimulationException;

/**
 * 表示事实（fact）有误的异常。
 */
public class ErroneousFactException extends SymbolicSimulationException {

    public ErroneousFactException(final String sMessage) {
        super(sMessage);
    }

    public ErroneousFactException(final String constantMessage, final Object additionalInfo) {
        super(constantMessage, additionalInfo);
    }

    private static final long serialVersionUID = 1679814461007207441L;
}
