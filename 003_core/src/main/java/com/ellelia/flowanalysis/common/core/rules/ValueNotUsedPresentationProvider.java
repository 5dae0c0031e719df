/*
 * Supplies per-element labels and messages for violations of the value-not-used rule, choosing by
 * whether the violation merges named paths and how many named paths it has. getPresentation
 * compares the requested pointer with the first and last element pointers of the violation's path.
 * The cause and point messages come from Messages constants or from the first item of the first
 * named-path pair. Nothing is precomputed.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.util.containers.SerializablePair;
import com.ellelia.flowanalysis.common.util.logger.Logger;

public class ValueNotUsedPresentationProvider extends AbstractPresentationProvider {
    
    private final IViolation _violation;
    
    protected ValueNotUsedPresentationProvider(FinishedFlowPath path, IViolation violation) {
        super(path);
        _violation = violation;
    }

    @Override
    public ElementPresentation getPresentation(IFlowPathElementPointer pathElement) {
        // Unmerged with several named paths: the first element gets "P" and every other element
        // "C". Unmerged with at most one named path: only the first element is expected and gets
        // "CP"; any other element logs a warning and gets "N".
        if(!_violation.isMergeNamedPaths()){
            if(_violation.getNamedPaths().size() > 1){                
                if(_violation.getPath().getFlowPath().getFirstElementPointer().equals(pathElement)){
                    return new ElementPresentation("P", ""); //$NON-NLS-1$
                }
                return new ElementPresentation("C", ""); //$NON-NLS-1$
            }
            if(_violation.getPath().getFlowPath().getFirstElementPointer().equals(pathElement)){
                return new ElementPresentation("CP", ""); //$NON-NLS-1$
            }
            Logger.INSTANCE.warn("Unexpected violation element in VOVR rule");
            return new ElementPresentation("N", ""); //$NON-NLS-1$
        }
        
        // Merged: first "P", last "C", others "N"; in a one-element path the first and last are
        // the same, so the first check wins and it gets "P".
        if(_violation.getPath().getFlowPath().getFirstElementPointer().equals(pathElement)){
            return new ElementPresentation("P", ""); //$NON-NLS-1$
        }
        if(_violation.getPath().getFlowPath().getLastElementPointer().equals(pathElement)){
            return new ElementPresentation("C", ""); //$NON-NLS-1$
        }
        return new ElementPresentation("N", ""); //$NON-NLS-1$
    }

    @Override
    public String getCauseMessage(IViolation violation) {
        if(violation.isMergeNamedPaths()){
            return Messages.PATH_END_POINT;
        }
        if(violation.getNamedPaths().size() > 1){
            return Messages.VALUE_UNUSED_CAUSE;
        }
        // Reached with at most one named path; the first component of the first pair must be a
        // String for the cast to succeed.
        return (String) ((SerializablePair) violation.getNamedPaths().get(0)).getFirst();
    }

    @Override
    public String getPointMessage(IViolation violation) {
        // The pair's text is used only for exactly one named path on an unmerged violation.
        if(violation.isMergeNamedPaths() || violation.getNamedPaths().size() != 1){
            return Messages.VALUE_UNUSED_POINT;
        }
        return (String) ((SerializablePair) violation.getNamedPaths().get(0)).getFirst();
    }

    @Override
    protected void calculatePresentations0() throws PresentationException {
    }

}
