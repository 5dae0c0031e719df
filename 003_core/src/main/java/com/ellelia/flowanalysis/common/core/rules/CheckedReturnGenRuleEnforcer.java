/*
 * Reports a called method's result that is used without first being checked, for calls selected by
 * a library check-return model and by user include/exclude lists. The suspicious-point matcher
 * picks each method exit whose result is stored in a variable and starts tracking that variable's
 * region. The violation detector then walks forward along the path and sorts each element as a
 * check, a use, or a return of the tracked value. Both inner classes share the outer fields: the
 * current start point, the violations gathered for it, the fallback path and the
 * checked-on-any-path flag. postBuildPaths then reports at most one violation per start point, and
 * none if any path checked the value.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CheckedReturnGenRuleEnforcer extends CheckedReturnRuleEnforcer {
    
    public static final String USER_METHODS = "userMethods";
    public static final String USER_METHODS_EXCLUDED = "userMethodsExcluded";
    public static final String LIBRARY_METHODS = "libraryMethods";
    
    /**
     * Built in the constructor from the single model stream; it is consulted only when the
     * libraryMethods parameter is true.
     */
    private IMethodCallMatcher<ModelMethodDescriptor> _checkReturnMatcher = null;
    /**
     * Null until the first suspicious point is matched; it is replaced with an empty list each
     * time the start point changes.
     */
    private List<Violation> _violationsList = null;
    private IPathElement    _suspiciousPoint = null;
    /**
     * Set by the detector when a tracked value is checked, returned or thrown on any path from the
     * current start point; a true value stops all reporting for that point.
     */
    private boolean         _bCheckedOnAnyPath = false;
    /**
     * Fallback path, used when no path recorded a use; it is overwritten by each new match.
     */
    private FlowPath        _possibleViolationPath = null;
    private boolean         _bLibraryMethods = false;
    /**
     * The target method of the latest match; its name fills the first error message pattern.
     */
    private IModelMethod    _startMethod = null;
    
    private AbstractMethodMatcher<?> _userMethodMatcher = null;
    private AbstractMethodMatcher<?> _userMethodExcludedMatcher = null;
    
    public CheckedReturnGenRuleEnforcer(InputStream model,
                                        ParameterizableMap checkerParams,
                                        IRuleDescriptor descriptor) {
        super(checkerParams, descriptor);
        // A single interpreter produces only the CHECK_RETURN_MODEL aspect, which is the one
        // aspect read back from the builder below.
        IModelInterpreter[] aModelInterpreters = new IModelInterpreter[1];
        aModelInterpreters[0] = new SingleAffectedValueInterpreter(ModelAspectId.CHECK_RETURN_MODEL, "checkRet");
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{model}, aModelInterpreters);
        _checkReturnMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.CHECK_RETURN_MODEL));
        
        _bLibraryMethods = checkerParams.getBooleanValue(LIBRARY_METHODS);
        
        List<IElementInfo> userMethods = checkerParams.getListValue(USER_METHODS);
        _userMethodMatcher = UElementInfo.composeMethodMatcher(ModelAspectId.USER_METHODS, userMethods, null, "user", FAExtensions.getXmlModelElementFactory());
        
        List<IElementInfo> userMethodsExcluded = checkerParams.getListValue(USER_METHODS_EXCLUDED);
        _userMethodExcludedMatcher = UElementInfo.composeMethodMatcher(ModelAspectId.USER_METHODS_EXCLUDED, userMethodsExcluded, null, "userExclude", FAExtensions.getXmlModelElementFactory());
    }
    
    protected SuspiciousPointMatcher createSuspiciousPointMatcher(
            SimulationBasedRuleEnforcer.RuleState state) {
        return new CheckedReturnGenSPMatcher(state);
    }

    protected ViolationDetector createViolationDetector(
            SimulationBasedRuleEnforcer.RuleState state) {
        return new CheckedReturnGenViolationDetector(state);
    }
    
    /**
     * Formats the first error pattern with the start method's name and records a violation
     * beginning at the path's own violation beginning pointer. It does not report the violation;
     * postBuildPaths does that.
     */
    private void addViolation(FlowPath path)
    {
        String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] {_startMethod.getName()});
        _violationsList.add(new Violation(path, path.getViolationBeginningPointer(), this, sMessage, 'P'));
    }
    
    /**
     * Runs after every path for the current start point has been built. A check on any one path
     * cancels reporting. If no use was recorded, the fallback path becomes the single violation.
     * Otherwise the list already holds the recorded uses.
     */
    protected void postBuildPaths() {
        super.postBuildPaths();
        
        if(_bCheckedOnAnyPath) {
            return;
        }
        if(_violationsList.isEmpty()) {
            //create temporary violation
            addViolation(_possibleViolationPath);
        }
        
        // The loop breaks after its first element, so at most one violation is reported for each
        // start point, even when several paths used the value.
        for (Iterator<Violation> violIter=_violationsList.iterator(); violIter.hasNext();) {
            Violation violation = violIter.next();
            reportViolation(violation);
            break;  //report first violation only
        }
    }
    
    public IPresentationProvider getPresentationProvider(IViolation violation) {
        // The presentation is anchored at the element where the violation begins, which is the
        // element that used the value.
        return new PredefinedPresentationProvider(violation, null, violation.getBeginning().getPathElement());
    }
    
    /**
     * A cheap pre-filter: only method exits whose call assigns its result can start tracking.
     * Which methods actually qualify is decided in postSimulation.
     */
    public boolean canBeSuspiciousPointImpl(IPathElement pathElement) {
        if (pathElement instanceof MethodExit) {
            MethodExit methodExit = (MethodExit) pathElement;
            return methodExit.getMethodCall().getDefinedVariable() != null;
        } else {
            return false;
        }
    }
    
    private final class CheckedReturnGenSPMatcher extends ForwardSuspiciousPointMatcher {
        
        protected CheckedReturnGenSPMatcher(
                                  SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }
        
        /**
         * Non-exit elements are passed straight to the base matcher. For exits, the library model
         * is tried first when enabled, then the user list. The exclude list can veto a match from
         * either source.
         */
        public void postSimulation(IPathElement pathElement) {
            if (!(pathElement instanceof MethodExit)) {
                super.postSimulation(pathElement);
                return;
            }
            
            boolean bSuspiciousPoint = false;
            MethodExit methodExit = (MethodExit) pathElement;
            ILValue definedVar = methodExit.getMethodCall().getDefinedVariable();
            if(definedVar != null) {
                //check library list
                if(_bLibraryMethods) {
                    // A non-null descriptor means the call matches an entry in the check-return
                    // model, resolved with the current simulation state.
                    ModelMethodDescriptor mmd = _checkReturnMatcher.getAssociatedObject(methodExit.getMethodCall(), methodExit.getTargetMethod(), getState().getSimulationState());
                    if(mmd != null) {
                        bSuspiciousPoint = true;
                    }
                }
                //check user list
                if(!bSuspiciousPoint && _userMethodMatcher.match(methodExit.getTargetMethod())) {
                    bSuspiciousPoint = true;
                }
                //check user exclude list
                if(bSuspiciousPoint && _userMethodExcludedMatcher.match(methodExit.getTargetMethod())) {
                    bSuspiciousPoint = false;
                }
                
            }

            if(bSuspiciousPoint) {
                // Tracks the memory region of the variable that received the result, so later
                // elements are judged against that region and not against the variable's name.
                addTracked(USimulationState.getRegion(getSimulationContext(), definedVar));
                
                // Every new match resets the fallback path, so it is the path of the most recent
                // match.
                _possibleViolationPath = getPath().clone();
                _startMethod = methodExit.getTargetMethod();
                
                // The violation list and the flag are reset only when the start point changes, so
                // repeated visits of the same exit gather violations and checks from all their
                // paths.
                if(!pathElement.equals(_suspiciousPoint)) {
                    _suspiciousPoint = pathElement;
                    _violationsList = new ArrayList<Violation>();
                    _bCheckedOnAnyPath = false;
                }
            }

            super.postSimulation(pathElement);
        }
    }
    
    private final class CheckedReturnGenViolationDetector extends ForwardViolationDetector {
        
        /**
         * Installs the DONT_ENTER and DONT_EXIT guides on the enforcer's shared path-building
         * environment when the detector is created, so they govern the paths built after that.
         */
        protected CheckedReturnGenViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
            CheckedReturnGenRuleEnforcer.this.getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.DONT_ENTER);
            CheckedReturnGenRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
        }
        
        /**
         * If this element is the last element of an already found violation's path, the violation
         * is raised again with its message pattern and the check/use tests are skipped. Otherwise
         * checks are tested before uses, so an element that qualifies as both counts as a check.
         */
        public boolean preSimulation(IPathElement pathElement) {
            for (Iterator<Violation> violIter=_foundViolations.iterator(); violIter.hasNext();) {
                Violation violation = violIter.next();
                if(pathElement.equals(violation.getPath().getFlowPath().getLastPathElement())) {
                    violate(CheckedReturnGenRuleEnforcer.this, violation.getErrorMessagePattern());
                    return super.preSimulation(pathElement);
                }
            }
            
            if(isTrackedRegionChecked(getState(), getSimulationContext(), pathElement)) {
                // Clearing the tracked set stops any later element on this path from counting as a
                // use once the value has been checked.
                getState().getDefaultTrackedSet().clear();
                _bCheckedOnAnyPath = true;
            } else if(isTrackedRegionUsed(getState(), getSimulationContext(), pathElement)) {
                // The path is cloned because the detector keeps extending the live path after this
                // element.
                addViolation(getPath().clone());
                getState().getDefaultTrackedSet().clear();
            } else if(isTrackedRegionReturned(getState(), getSimulationContext(), pathElement)) {
                getState().getDefaultTrackedSet().clear();
                _bCheckedOnAnyPath = true;
            }
            // Runs after the three tests, so a copy made at this element is tracked from the next
            // element on.
            addAffectedToTracked(getState(), getSimulationContext(), pathElement);
            return super.preSimulation(pathElement);
        }
    }
    
}
