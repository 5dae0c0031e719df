/*
 * Groups precondition outputs by the testable input they belong to, through a single shared
 * instance. Callers first register which graph identifiers belong to an input, then append outputs
 * by identifier, and finally take all outputs for an input at once, which also removes them. Its
 * three own methods are synchronized on the instance.
 */
package com.ellelia.flowanalysis.common.precondition.io.output;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.common.api.ITestableInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreconditionOutputsPerInputCollector extends PreconditionOutputsCollector {

    private final Map<ITestableInput, List<PreconditionOutput>> _results = new HashMap<>();

    private final Map<ICfgIdentifier, ITestableInput> _cfgIdentifierToInputMap = new HashMap<>();

    private PreconditionOutputsPerInputCollector() {
    }

    public synchronized List<PreconditionOutput> getAndRemoveOutputs(ITestableInput input) {
        List<PreconditionOutput> result = _results.remove(input);
        if (result == null) {
            result = Collections.emptyList();
        }
        return result;
    }

    @Override
    public synchronized void appendOutput(ICfgIdentifier identifier, PreconditionOutput preconditionOutput) {
        // An identifier that was never registered maps to null, and HashMap accepts null keys, so
        // its outputs are grouped under null.
        ITestableInput input = _cfgIdentifierToInputMap.get(identifier);
        List<PreconditionOutput> outputs = _results.get(input);
        if (outputs == null) {
            outputs = new ArrayList<>();
            _results.put(input, outputs);
        }
        outputs.add(preconditionOutput);
    }

    public synchronized void appendCfgIdToInput(ITestableInput input, ICfgIdentifier[] aIdentifiers) {
        for (ICfgIdentifier identifier : aIdentifiers) {
            // A later registration of the same identifier replaces the earlier input.
            _cfgIdentifierToInputMap.put(identifier, input);
        }
    }

    public static final PreconditionOutputsPerInputCollector INSTANCE = new PreconditionOutputsPerInputCollector();
}
