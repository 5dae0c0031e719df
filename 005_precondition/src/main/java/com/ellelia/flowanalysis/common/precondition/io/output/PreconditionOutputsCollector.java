/*
 * Base for receivers of precondition outputs: subclasses decide where each output goes by its
 * graph identifier. This class records failed graph signatures and files with parse errors as
 * sets, so repeated entries collapse into one.
 */
package com.ellelia.flowanalysis.common.precondition.io.output;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;

import java.util.HashSet;
import java.util.Set;

public abstract class PreconditionOutputsCollector {

    public abstract void appendOutput(ICfgIdentifier identifier, PreconditionOutput preconditionOutput);

    private final Set<String> _signatureFailedGraphs = new HashSet<>();

    private final Set<String> _filesWithParseError = new HashSet<>();

    public void appendFailedGraph(String signature) {
        _signatureFailedGraphs.add(signature);
    }

    public void appendParseErrorFile(String fileName) {
        _filesWithParseError.add(fileName);
    }

    /**
     * Returns the live set, so later appends and clears show through.
     */
    public Set<String> getFilesWithParseError() {
        return _filesWithParseError;
    }

    public Set<String> getSignatureFailedGraphs() {
        return _signatureFailedGraphs;
    }

    public void clearFailedGraphsAndParseErrors() {
        _signatureFailedGraphs.clear();
        _filesWithParseError.clear();
    }
}
