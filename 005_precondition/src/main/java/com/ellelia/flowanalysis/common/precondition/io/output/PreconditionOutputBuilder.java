/*
 * Gathers the description of one entry point through setters, then assembles a PreconditionOutput
 * from a batch of recipes and the analysis error flags. build filters recipes by global
 * properties, derives variable descriptions from the recipes it keeps, turns the error flags into
 * string labels and takes a snapshot of the lines to cover. Unset string fields stay as unknown,
 * and an unset target type becomes null.
 */
package com.ellelia.flowanalysis.common.precondition.io.output;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleEnforcer;
import com.ellelia.flowanalysis.common.precondition.io.vardescs.IVariableDescriptionBuilder;
import com.ellelia.flowanalysis.common.precondition.io.vardescs.VariableDescription;
import com.ellelia.flowanalysis.common.precondition.io.vardescs.VariableDescriptionBuilderProvider;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PreconditionOutputBuilder {

    /**
     * Placeholders used until the setters are called.
     */
    private String _sEntryPointMethod = "unknown";
    private String _sEntryPointFile = "unknown";
    private String _sEntryPointMethodKinds = "unknown";
    private IModelType _targetObjectType = null;
    private Set<Integer> _linesToCover = new LinkedHashSet<>();
    /**
     * One description builder per output builder, reused by every build call.
     */
    private IVariableDescriptionBuilder _varDescriptionBuilder = VariableDescriptionBuilderProvider.createBuilder();

    public String getEntryPointFile() {
        return _sEntryPointFile;
    }

    public String getEntryPointMethod() {
        return _sEntryPointMethod;
    }

    public IModelType getTargetObjectType() {
        return _targetObjectType;
    }

    public void setEntryPointMethod(String sEntryPointMethod) {
        _sEntryPointMethod = sEntryPointMethod;
    }

    public void setEntryPointFile(String sEntryPointFile) {
        _sEntryPointFile = sEntryPointFile;
    }

    public void setEntryPointMethodKinds(String sEntryPointMethodKinds) {
        this._sEntryPointMethodKinds = sEntryPointMethodKinds;
    }

    public void setTargetObjectType(IModelType targetObjectType) {
        _targetObjectType = targetObjectType;
    }

    public void clearLinesToCover() {
        _linesToCover.clear();
    }

    public void addLinesToCover(int line) {
        _linesToCover.add(line);
    }

    public PreconditionOutput build(Collection<Recipe> recipes,
            PreconditionRuleEnforcer.AnalysisErrors analysisErrors) {

        // Null when no target type was set.
        String sTargetObjectType = getStringNameOfTargetObjectType();

        List<Recipe> recipesToSave = getRecipesToSave(recipes);

        // A copy, so clearing or adding lines after build leaves the built output untouched.
        Set<Integer> linesToCover = new LinkedHashSet<>(_linesToCover);
        // Stays empty if description building fails. In that case the error is logged together
        // with the entry point, and the output is still built.
        Set<VariableDescription> varDescs = new HashSet<>();
        try {
            varDescs = _varDescriptionBuilder.buildVariableDescriptions(recipesToSave);
        } catch (PreconditionException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("_sEntryPointFile: ").append(_sEntryPointFile).append(System.lineSeparator());
            sb.append("_sEntryPointMethod: ").append(_sEntryPointMethod).append(System.lineSeparator());
            sb.append(e.getMessage()).append(System.lineSeparator());
            Logger.INSTANCE.error(sb.toString());
        }

        List<String> analysisErrorStatuses = buildAnalysisErrors(analysisErrors);

        PreconditionOutput output = new PreconditionOutput(_sEntryPointMethod, _sEntryPointFile,
                sTargetObjectType, linesToCover,
                _sEntryPointMethodKinds, recipesToSave, varDescs, analysisErrorStatuses);

        return output;
    }

    /**
     * Maps each raised flag to a fixed label in the order path limits, simulation errors, timeout.
     * With only a timeout the list is [TIMEOUT], and with no flags it is empty.
     */
    public List<String> buildAnalysisErrors(PreconditionRuleEnforcer.AnalysisErrors analysisErrors) {
        List<String> result = new ArrayList<>();
        if (analysisErrors.existPathLimits()) {
            result.add("PATH_LIMITS");
        }
        if (analysisErrors.existSimulatioErrors()) {
            result.add("SIMULATION_ERRORS");
        }
        if (analysisErrors.existTimeout()) {
            result.add("TIMEOUT");
        }
        return result;
    }

    private String getStringNameOfTargetObjectType() {
        return _targetObjectType != null ? _targetObjectType.getFullyQualifiedName() : null;
    }

    /**
     * Drops recipes according to three global properties and relabels the rest. The checks run
     * before the relabel, so with hiding of not-finished paths on and hiding of cancelled paths
     * off, a CANCELLED recipe is kept and shows up as NOT_FINISHED.
     */
    private List<Recipe> getRecipesToSave(Collection<Recipe> recipes) {
        List<Recipe> result = new ArrayList<>();

        boolean bHideCanceledPaths = FAGlobalProperties.INSTANCE.shouldUtaHideCanceledPaths();
        boolean bHideNotFinishedPaths = FAGlobalProperties.INSTANCE.shouldUtaHideNotFinishedPaths();
        boolean bHideNotCompletedData = FAGlobalProperties.INSTANCE.shouldHideNonCompletedData();

        for (Recipe recipe : recipes) {
            if (bHideNotFinishedPaths && "NOT_FINISHED".equals(recipe.getPathStatus())) {
                continue;
            }
            if (bHideCanceledPaths && "CANCELLED".equals(recipe.getPathStatus())) {
                continue;
            }
            if (bHideNotCompletedData && !recipe.isDataCompleted()) {
                continue;
            }

            // cancelled paths are reported as not finished
            if ("CANCELLED".equals(recipe.getPathStatus())) {
                recipe.setPathStatus("NOT_FINISHED");
            }
            result.add(recipe);
        }
        return result;
    }
}
