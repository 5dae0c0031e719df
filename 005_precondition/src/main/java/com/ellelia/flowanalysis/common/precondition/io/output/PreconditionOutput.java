/*
 * Holds the result of a precondition analysis for one entry point: its file and method, an
 * optional target object type, method kinds, lines to cover, analysis error labels, variable
 * descriptions and recipes. write emits these as one JSON object, with the variable descriptions
 * sorted and the recipes sorted in place under the key paths. Outputs order by entry file, then
 * lowest line to cover, then entry method. Equality compares the entry point, target type, method
 * kinds, and the variable descriptions and recipes as unordered collections.
 */
package com.ellelia.flowanalysis.common.precondition.io.output;

import com.ellelia.flowanalysis.common.precondition.io.vardescs.VariableDescription;
import com.ellelia.flowanalysis.common.precondition.io.writer.IJSONWritable;
import com.ellelia.flowanalysis.common.precondition.io.writer.UPreconditionJSONWriter;
import com.ellelia.flowanalysis.common.util.UCollections;
import com.ellelia.xtest.common.UObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class PreconditionOutput implements IJSONWritable, Comparable<PreconditionOutput> {

    private final String _sEntryPointMethod;
    private final String _sEntryPointFile;
    private final String _sTargetObjectType;
    private final List<Integer> _linesToCover;
    private final List<String> _analysisErrors;
    private final String _sMethodKinds;
    private final List<Recipe> _recipes;
    private final Set<VariableDescription> _setOfVariableDescriptions;

    protected PreconditionOutput(
            String sEntryPointMethod, String sEntryPointFile,
            String sTargetObjectType, Set<Integer> linesToCover, String sMethodKinds, List<Recipe> recipes,
            Set<VariableDescription> setOfVariableDescriptions, List<String> analysisErrors) {
        _sEntryPointFile = sEntryPointFile;
        _sEntryPointMethod = sEntryPointMethod;
        _sTargetObjectType = sTargetObjectType;
        // Lines are copied and sorted ascending, so get(0) in compareTo is always the smallest
        // line.
        _linesToCover = new ArrayList<>();
        _linesToCover.addAll(linesToCover);
        Collections.sort(_linesToCover);
        _sMethodKinds = sMethodKinds;
        // Recipes, variable descriptions and errors are stored as the references passed in, not
        // copied.
        _recipes = recipes;
        _setOfVariableDescriptions = setOfVariableDescriptions;
        _analysisErrors = analysisErrors;
    }

    public List<Recipe> getRecipes() {
        return _recipes;
    }

    @Override
    public int compareTo(PreconditionOutput o) {
        int result = _sEntryPointFile.compareTo(o._sEntryPointFile);
        if (result != 0) {
            return result;
        }

        // compare line number
        int thisMinLineToCover = _linesToCover.size() == 0 ? -1 : _linesToCover.get(0);
        int otherMinLineToCover = o._linesToCover.size() == 0 ? -1 : o._linesToCover.get(0);
        result = thisMinLineToCover - otherMinLineToCover;
        if (result != 0) {
            return result;
        }

        // compare entry point
        return _sEntryPointMethod.compareTo(o._sEntryPointMethod);
    }

    @Override
    public void write(String indent, Writer writer, int arrayElementId) throws IOException {
        writeStartObj(indent, writer);
        String nextIndent = UPreconditionJSONWriter.getNextIndent(indent);

        writer.write(nextIndent +
                UPreconditionJSONWriter.createStringField("entryPointFile", _sEntryPointFile) + ",\n");
        writer.write(nextIndent +
                UPreconditionJSONWriter.createStringField("entryPointMethod", _sEntryPointMethod) + ",\n");

        // When there is no target type, the key is left out entirely rather than written as null.
        if (_sTargetObjectType != null) {
            writer.write(nextIndent +
                    UPreconditionJSONWriter.createStringField("targetObjectType", _sTargetObjectType) +
                    ",\n");
        }

        writer.write(nextIndent +
                UPreconditionJSONWriter.createStringField("methodKinds", _sMethodKinds) + ",\n");
        writer.write(nextIndent +
                UPreconditionJSONWriter.createIntArrayInLineField("linesToCover", _linesToCover) + ",\n");
        writer.write(nextIndent +
                UPreconditionJSONWriter.createStringArrayInLineField("analysisErrors", _analysisErrors) + ",\n");

        // Variable descriptions live in a set, so they are copied into a list and sorted to give a
        // stable order in the output.
        List<VariableDescription> variables = new ArrayList<VariableDescription>();
        variables.addAll(_setOfVariableDescriptions);
        Collections.sort(variables);

        UPreconditionJSONWriter.writeArrayInNewLineField("variableDesc", variables, nextIndent, writer, false);
        writer.write(",\n");

        // This sorts the stored recipe list itself, so getRecipes returns the sorted order after a
        // write.
        Collections.sort(_recipes);
        UPreconditionJSONWriter.writeArrayInNewLineField("paths", _recipes, nextIndent, writer, false);

        writeEndObj(indent, writer);
    }

    @Override
    public int hashCode() {
        // Recipes are hashed as a set, so list order, which write changes, does not change the
        // hash. Lines to cover and analysis errors are left out, as they are in equals.
        return Objects.hash(_sEntryPointFile, _sEntryPointMethod, _sTargetObjectType,
                _sMethodKinds,
                _setOfVariableDescriptions, new HashSet<>(_recipes));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PreconditionOutput)) {
            return false;
        }

        PreconditionOutput other = (PreconditionOutput) obj;

        if (!_sEntryPointMethod.equals(other._sEntryPointMethod)) {
            return false;
        }

        if (!_sEntryPointFile.equals(other._sEntryPointFile)) {
            return false;
        }

        if (!UObject.equals(_sTargetObjectType, other._sTargetObjectType)) {
            return false;
        }

        if (!_sMethodKinds.equals(other._sMethodKinds)) {
            return false;
        }

        if (!equalsContentOfSets(_setOfVariableDescriptions, other._setOfVariableDescriptions)) {
            return false;
        }

        // Recipe lists of different lengths make the outputs unequal before the element comparison
        // runs.
        if (_recipes.size() != other._recipes.size()) {
            return false;
        }

        if (!UCollections.containsTheSameElements(_recipes, other._recipes)) {
            return false;
        }

        return true;
    }

    /**
     * Compares two sets by membership in both directions, using only each set's contains. So {a,
     * b} and {b, a} match, while {a} and {a, b} fail in the second loop.
     */
    private <T> boolean equalsContentOfSets(Set<T> first, Set<T> second) {
        for (T element : first) {
            if (!second.contains(element)) {
                return false;
            }
        }

        for (T element : second) {
            if (!first.contains(element)) {
                return false;
            }
        }

        return true;
    }
}
