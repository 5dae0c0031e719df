/*
 * Defines how precondition inputs are looked up for an entry point given by method name, file name
 * and method control-flow graph, which inputs were never matched, and whether there are any inputs
 * at all.
 */
package com.ellelia.flowanalysis.common.precondition.io.input;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.precondition.io.PreconditionInput;

import java.util.Collections;
import java.util.List;

public interface IPreconditionInputProvider {

    public List<PreconditionInput> getPreconditionInputs(String sEntryPointMethod, String sEntryPointFile,
            IMethodCfg methodCfg);

    public List<PreconditionInput> getNotMatchedInputs();

    public boolean isEmpty();

    /**
     * Shared provider with no inputs: every lookup returns an empty list and isEmpty reports true.
     */
    public static IPreconditionInputProvider EMPTY = new IPreconditionInputProvider() {

        @Override
        public List<PreconditionInput> getPreconditionInputs(String sEntryPointMethod, String sEntryPointFile,
                IMethodCfg methodCfg) {
            return Collections.emptyList();
        }

        @Override
        public List<PreconditionInput> getNotMatchedInputs() {
            return Collections.emptyList();
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    };
}
