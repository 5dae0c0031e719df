/*
 * Method info that carries no CFGs and no CFG identifiers, returning shared empty arrays, with
 * complexity fixed at Integer.MAX_VALUE; the two shared instances differ only in isRegular.
 */
package com.ellelia.flowanalysis.common.cfg.methodinfo;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;

public abstract class EmptyMethodInfo implements IMethodInfo {
    private static final long serialVersionUID = 9028708135179983658L;

    public IMethodCfg[] getCfgs() {
        // Returns a shared constant, so a caller that writes into the array changes it for
        // everyone.
        return IMethodCfg.EMPTY;
    }

    public ICfgIdentifier[] getCfgIdentifiers() {
        return ICfgIdentifier.EMPTY;
    }

    public int getComplexity() {
        return Integer.MAX_VALUE;
    }

    /**
     * Regular variant, returned by DummyMethodInfoProvider for every method.
     */
    public static final IMethodInfo EMPTY = new EmptyMethodInfo() {
        private static final long serialVersionUID = -5877645023768221851L;

        @Override
        public boolean isRegular() {
            return true;
        }
    };

    /**
     * Distinct instance from EMPTY so callers can tell the two apart by identity; unlike EMPTY
     * it reports non-regular.
     */
    public static final IMethodInfo EXCEPTION = new EmptyMethodInfo() {
        private static final long serialVersionUID = -4491840975461358997L;

        @Override
        public boolean isRegular() {
            return false;
        }
    };
}
