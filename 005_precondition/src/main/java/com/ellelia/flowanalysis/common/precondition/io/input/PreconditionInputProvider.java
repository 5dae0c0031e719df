/*
 * Holds a fixed list of precondition inputs and, on each lookup, returns those whose entry-point
 * method and file both match. It also tracks which inputs no lookup has matched yet.
 */
package com.ellelia.flowanalysis.common.precondition.io.input;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.precondition.io.PreconditionInput;

import java.util.ArrayList;
import java.util.List;

public class PreconditionInputProvider implements IPreconditionInputProvider {

    private final List<PreconditionInput> _inputs;

    /**
     * Starts as a copy of all inputs, and each lookup removes the inputs it matched, so this list
     * only shrinks over the provider's life.
     */
    private List<PreconditionInput> _notMatchedInputs;

    public PreconditionInputProvider(List<PreconditionInput> inputs) {
        this._inputs = inputs;
        this._notMatchedInputs = new ArrayList<>(inputs);
    }

    @Override
    public synchronized List<PreconditionInput> getPreconditionInputs(String sEntryPointMethod, String sEntryPointFile,
            IMethodCfg methodCfg) {
        List<PreconditionInput> results = new ArrayList<>();
        for (PreconditionInput input : _inputs) {
            if (input.matchEntryPoint(sEntryPointMethod) && input.matchEntryFile(sEntryPointFile)) {
                _notMatchedInputs.remove(input);
                results.add(input);
            }
        }
        return results;
    }

    @Override
    public List<PreconditionInput> getNotMatchedInputs() {
        return _notMatchedInputs;
    }

    @Override
    public boolean isEmpty() {
        // Checks the full input list, so matching never changes the answer.
        return this._inputs.size() == 0;
    }
}
