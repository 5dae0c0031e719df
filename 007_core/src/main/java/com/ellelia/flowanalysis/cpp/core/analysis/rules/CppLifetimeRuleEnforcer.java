/*
 * Reports uses of objects after their lifetime has ended, on every path that starts at a method
 * leader. While a path is simulated, the detector puts a region into a tracked set when that
 * region is deleted or destroyed, when a scope ends while a pointer still aims at one of its
 * variables, or when a returned structure lands in a temporary. Each set records the path index
 * and the printed name of the expression whose lifetime ended. After each element, the values the
 * element uses are checked against these sets, and any hit becomes a violation. The caches of
 * per-CFG used values are shared across paths and are dropped when a suspicious point's analysis
 * finishes.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDeallocation;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ValueNotUsedVisitor;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Traverse all paths and implement Lifetime rule
 */
public class CppLifetimeRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
    /**
     * Holds the CFGs whose entries in _usedVariables are already built, so the used-value visitor
     * runs once per CFG.
     */
    private Set<IMethodCfg> _analyzedCfgs = new HashSet<IMethodCfg>();
    /**
     * Maps each CFG element to the lvalues it reads, as computed by ValueNotUsedVisitor;
     * checkUsedVariables reads this map after preSimulation has filled it.
     */
    private Map<IControlFlowElement, Set<ILValue>> _usedVariables = new HashMap<IControlFlowElement, Set<ILValue>>();

    /**
     * Tracked-set keys: the path index where the lifetime ended, the printed name of the ended
     * expression, and a marker for structures returned by value.
     */
    private static final String _END_OF_LIFETIME = "end_of_lifetime";//$NON-NLS-1$
    private static final String _END_OF_LIFETIME_VAR = "end_of_lifetime_var";//$NON-NLS-1$
    private static final String _TRACKED_STRUCT = "tracked_struct"; //$NON-NLS-1$

    public CppLifetimeRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(parameters, descriptor);
    }

    /**
     * Empties both caches once a suspicious point is done, so the next point rebuilds the
     * used-value map from scratch.
     */
    @Override
    public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
        super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);

        _analyzedCfgs.clear();
        _usedVariables.clear();
    }

    @Override
    public IPresentationProvider getPresentationProvider(IViolation violation) {
        return new CppLifetimePresentationProvider(violation);
    }

    /**
     * Custom presentation provider with proper cause message and point message
     */
    private class CppLifetimePresentationProvider extends PredefinedPresentationProvider {
        /**
         * Number of the path element that carries the first cause comment; this element is drawn
         * as the cause.
         */
        private final int _causeIndex;
        private final String _causeMessage;

        /**
         * Takes the first key and the first message that the violation's comment map yields, so
         * that map must hold at least one entry, or iterator().next() throws
         * NoSuchElementException.
         */
        public CppLifetimePresentationProvider(IViolation violation) {
            super(
                    // show all important points in suspicious violation
                    violation, violation.getImportantPoints(),
                    // begin is the cause point
                    violation.getBeginning().getPathElement(), violation.getComments(), null);

            // get begin of comments
            _causeIndex = violation.getComments().keySet().iterator().next();

            // get custom cause message substituted with parameter
            _causeMessage =
                    violation.getComments().get(_causeIndex).iterator().next().getMessage();
        }

        /**
         * Element 0 (the path start) is shown as "!" and the cause element as "C"; every other
         * element keeps the default presentation.
         */
        @Override
        public ElementPresentation getPresentation(IFlowPathElementPointer pathElementPtr) {
            int index = pathElementPtr.getElementNumber();

            if (index == 0) {
                return new ElementPresentation("!", ""); //$NON-NLS-1$//$NON-NLS-2$
            }

            if (index == _causeIndex) {
                // Sets the inherited passed-cause flag for the elements that follow the cause.
                _bPassedCause = true;
                return new ElementPresentation("C", ""); //$NON-NLS-1$//$NON-NLS-2$
            } else {
                return super.getPresentation(pathElementPtr);
            }
        }

        @Override
        public String getCauseMessage(IViolation violation) {
            return _causeMessage;
        }
    }

    /**
     * Each rule state gets its own detector, which keeps the per-path suspicious regions and
     * return-value info.
     */
    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new CppLifetimeViolationDetector(state);
    }

    /**
     * This detector keeps track of elements/variables which should NOT be used
     * in particular location of flow path. It reports violation if such element is used.
     */
    private class CppLifetimeViolationDetector
            extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        /**
         * Regions accessed by the currently simulated element
         */
        private Set<Region> _suspiciousRegions = new LinkedHashSet<Region>();

        /**
         * Keeps track of the last return value in flow path,
         */
        private ReturnValueInfo _returnValueInfo;

        public CppLifetimeViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

        /**
         * Marks the dereferenced region, and whatever it refers to, as suspicious for the current
         * element; a tracked region is reported only if it lands in this set.
         */
        public void regionDereferenced(Region region) {
            _suspiciousRegions.add(region);

            region = USimulationStateReading.getReferenceTarget(getPath()
                    .getSimulationState(), region);

            if (region != null) {
                _suspiciousRegions.add(region);
            }
        }

        /**
         * Runs the use check before new deallocations are recorded, so the element that ends a
         * lifetime is checked against the sets that existed before it.
         */
        @Override
        public void postSimulation(IPathElement element) {
            super.postSimulation(element);

            // check usage of variables
            if (!(element instanceof MethodExit)
                    && !(element instanceof IScopeEnd)
                    && !UCfeFlags.testFlag(element.getCfgElement(), UCfeFlags.GENERATED_FOR_DELETE_OPERATION)
                    && element.getCfgElement().getSourceLocation() != null) {
                checkUsedVariables(element.getCfgElement());
            }

            // check if element has 'delete' flag
            if (UCfeFlags.testFlag(element.getCfgElement(), UCfeFlags.VACUOUS_DESTRUCTOR)) {
                // Stripping the dereference means that for a destructor run on *p the pointer p,
                // together with what it points to, becomes tracked.
                IExpression expression =
                        ((ISingleDefinition) element).getDefiningExpression();
                if (expression instanceof PointerDeref) {
                    expression = ((PointerDeref) expression).getPointer();
                }
                addDeallocated(expression);
            }

            // save return value in new structure at every return statement
            if (element instanceof IReturnStatement) {
                IReturnStatement retStatement = (IReturnStatement) element;
                // Remembers only returns of local structures; field and global returns are not
                // tracked.
                if (isSuspiciousReturnValue(retStatement.getReturnedValue())) {
                    _returnValueInfo = new ReturnValueInfo(retStatement);
                }
            }

            if (element instanceof MethodExit) {
                handleMethodExit((MethodExit) element);
                // propagate tracking through operator[] results
                propagate((MethodExit) element);
                // clear information at leaving entered method
                if (isMethodExitFromEnteredMethod()) {
                    _returnValueInfo = null;
                }
            }
        }

        /**
         * Clears the suspicious regions first, because they must only hold regions touched by the
         * current element.
         */
        @Override
        public boolean preSimulation(IPathElement element) {
            _suspiciousRegions.clear();

            if (!_analyzedCfgs.contains(element.getCfgElement().getCfg())) {
                initCfg(element.getCfgElement().getCfg());
            }

            // Assigning a new value to a variable ends the tracking of its old region and of that
            // region's reference target.
            if (element.getCfgElement() instanceof ISingleDefinition) {
                ILValue definedVariable =
                        ((ISingleDefinition) element.getCfgElement()).getDefinedVariable();
                clearTrackedSets(definedVariable);

                // For a store through this, the object reached through this is also untracked.
                if (definedVariable instanceof PointerDeref
                        && ((PointerDeref) definedVariable).getPointer() instanceof ThisReference) {
                    clearTrackedSets(((PointerDeref) definedVariable).getPointer());
                }
            }

            if (element instanceof MethodEntering) {
                IMethodCall call = ((MethodEntering) element).getMethodCall();

                // A copy or move constructor re-initialises its target object, so tracking of that
                // object ends.
                if (UFlags.isConstructorCopyMove(call.getTargetMethod().getFlags())) {
                    clearTrackedSets(call.getTargetObject());
                }
            }

            if (element instanceof IDeallocation) {
                IDeallocation deallocation = (IDeallocation) element;
                addDeallocated(deallocation.getDeallocatedObject());
            }

            // Destructors are recorded when their exit is reached, before the simulation runs, so
            // the target object's region is still readable.
            if (element instanceof MethodExit) {
                handleMethodCall(((MethodExit) element).getMethodCall());
            }

            if (element instanceof IScopeEnd) {
                handleScopeEnd((IScopeEnd) element);
            }

            return super.preSimulation(element);
        }

        /**
         * Removes a region, and the region it refers to, from every tracked set that holds either
         * one; nothing happens if the lvalue has no region.
         */
        private void clearTrackedSets(ITyped lValue) {
            Region region =
                    USimulationStateReading.getRegion(getPath().getSimulationState(), lValue);

            if (region != null) {
                getState().clearAllTrackedSetsIfContains(region);

                region =
                        USimulationStateReading.getReferenceTarget(getPath()
                                .getSimulationState(), region);

                if (region != null) {
                    getState().clearAllTrackedSetsIfContains(region);
                }
            }
        }

        /**
         * Only destructor calls that the user wrote (with a source location, not generated for a
         * delete) end a lifetime here; delete operations go through IDeallocation or the
         * vacuous-destructor flag.
         */
        private void handleMethodCall(IMethodCall call) {
            if (UFlags.isDestructor(call.getTargetMethod().getFlags())
                    && !UCfeFlags.testFlag(call, UCfeFlags.GENERATED_FOR_DELETE_OPERATION)
                    && call.getSourceLocation() != null) {
                addDeallocated(call.getDescriptor().getTargetObject());
            }
        }

        /**
         * Example: int x; int* p = &x; at the end of x's scope, p's region is scalar and distinct
         * from x, its target is x's region, its type is a pointer and its element type int matches
         * x, so p is tracked under the name of x.
         */
        private void handleScopeEnd(IScopeEnd scopeEnd) {
            PathSimulationState state = getPath().getSimulationState();
            for (IScopedVariable variable : scopeEnd.getScope().getMembers()) {
                Region region = USimulationStateReading.getRegion(state, variable);

                if (region == null) {
                    continue;
                }

                for (Region reg : state.getRegions()) {
                    if (!(reg instanceof ScalarRegion)) {
                        continue;
                    }

                    IModelGeneralType regType = ((ScalarRegion) reg).getType();

                    if (!reg.equals(region)
                            && region.equals(USimulationStateReading.getReferenceTarget(state, reg))
                            && regType.isPointer()
                            && variable.getType().equals(regType.getElementType())) {
                        addToTracked(reg,
                                UExpressionDumper.getPresentationForExpression(getPath(), variable));
                    }
                }
            }
        }

        /**
         * Suspicious means the returned expression resolves to a structure region and is neither a
         * field access nor a global variable.
         */
        private boolean isSuspiciousReturnValue(ISimpleExpression returnValue) {
            if (returnValue instanceof FieldAccess || returnValue instanceof GlobalVariable) {
                return false;
            }

            Region region = USimulationStateReading.getRegion(getPath().getSimulationState(),
                    returnValue);
            return region instanceof StructureRegion;
        }

        /**
         * If the entered method returned a local structure into a non-pointer, non-primitive
         * temporary, the temporary is tracked, using the return statement's index and name as its
         * end of lifetime.
         */
        private void handleMethodExit(MethodExit methodExit) {
            if (_returnValueInfo == null
                    || !isMethodExitFromEnteredMethod()) {
                return;
            }

            ILValue defVar = methodExit.getDefinedVariable();
            // item data[8] = mydistro( getmydistro() );
            if (defVar instanceof TemporaryVariable
                    && (!defVar.getType().isPointer() && !defVar.getType().isPrimitive())) {
                Region defVarReg = USimulationStateReading.getRegion(getPath().getSimulationState(),
                        defVar);

                // Stops when the temporary has no region, or when its reference target is already
                // tracked, so the same object is not tracked twice.
                if (defVarReg == null || isRefTargetTracked(defVarReg)) {
                    return;
                }

                TrackedSet ts = track(defVarReg, _returnValueInfo._sVariable,
                        _returnValueInfo._pathElementIndex);

                // The marker tells getSuspiciousTrackedSet to ignore structure-region uses of this
                // set.
                ts.addEmptyValue(_TRACKED_STRUCT);
            }
        }

        /**
         * The result of operator[] joins the tracked set of the container it came from, so an
         * element taken from an ended container counts as a use of that container.
         */
        private void propagate(MethodExit methodExit) {
            IModelMethod targetMethod = methodExit.getTargetMethod();
            String sName = targetMethod.getName();

            if (sName.equals("operator[]")) { //$NON-NLS-1$
                ITyped targetObj = methodExit.getMethodCall().getTargetObject();
                Region targetObjRegion = USimulationStateReading.getRegion(getPath()
                        .getSimulationState(), targetObj);
                Region defValueRegion = USimulationStateReading.getRegion(getPath()
                        .getSimulationState(), methodExit.getDefinedVariable());
                if (targetObjRegion == null || defValueRegion == null) {
                    return;
                }
                TrackedSet ts = getState().getFirstContainsTrackedSet(targetObjRegion);
                if (ts != null) {
                    ts.add(defValueRegion);
                }
            }
        }

        /**
         * True only when the exit does not directly follow its MethodEntering element, meaning the
         * body was simulated on this path; a path with a single element yields false.
         */
        private boolean isMethodExitFromEnteredMethod() {
            IFlowPathElementPointer pointerToElement = getPath().getLastElementPointer();
            if (!pointerToElement.hasPrevious()) {
                return false;
            }
            IPathElement prevElement = pointerToElement.getPrevious().getPathElement();
            return !(prevElement instanceof MethodEntering);
        }

        private boolean isRefTargetTracked(Region region) {
            Region refTarget = USimulationStateReading.getReferenceTarget(getPath()
                    .getSimulationState(), region);
            return refTarget != null
                    && getState().getFirstContainsTrackedSet(refTarget) != null;
        }

        /**
         * Field accesses first add their parent object to the suspicious regions, so reading s.f
         * can report s even if s itself was not dereferenced.
         */
        private void checkUsedVariables(IControlFlowElement element) {
            PathSimulationState state = getPath().getSimulationState();

            for (ILValue lValue : _usedVariables.get(element)) {
                if (lValue instanceof FieldAccess) {
                    Region parentRegion =
                            USimulationStateReading.getRegion(state,
                                    ((FieldAccess) lValue).getParent());
                    if (parentRegion != null) {
                        _suspiciousRegions.add(parentRegion);
                    }
                }
            }

            for (ILValue lValue : _usedVariables.get(element)) {
                // By-reference lvalues are skipped, so only values used directly are reported.
                if (lValue.getType().isByRef()) { // ignore parameters passed by ref
                    continue;
                }

                Region usedRegion = USimulationStateReading.getRegion(state, lValue);
                checkUsedRegion(usedRegion, lValue);

                // Both the region of the lvalue and its reference target are checked, so reading
                // through a pointer to a tracked object is caught as well.
                usedRegion =
                        USimulationStateReading.getReferenceTarget(getPath().getSimulationState(),
                                usedRegion);

                checkUsedRegion(usedRegion, lValue);
            }
        }

        /**
         * Reports only regions that are both suspicious for this element and held by a tracked
         * set.
         */
        private void checkUsedRegion(Region usedRegion, ILValue lValue) {
            if (usedRegion == null || !_suspiciousRegions.contains(usedRegion)) {
                return;
            }

            TrackedSet trackedSet = getSuspiciousTrackedSet(usedRegion);

            if (trackedSet != null) {
                // Example: delete p at path index 5 stores 5 and "p"; a later use of *p adds the
                // comment at index 5 and marks index 5 as the important point.
                int endOfLifetimeLocation =
                        (Integer) trackedSet.getValue(_END_OF_LIFETIME);

                ViolationPathComments comments = new ViolationPathComments();

                String sComment = UFormat.format(Messages.LIFETIME_COMMENT,
                        new Object[] {trackedSet.getValue(_END_OF_LIFETIME_VAR)});

                comments.append(endOfLifetimeLocation, sComment);

                String sMessage = UFormat.format(CppLifetimeRuleEnforcer.this.getDescriptor()
                        .getErrorMessagePatterns()[0],
                        new Object[] {UExpressionDumper.getPresentationForExpression(getPath(), lValue)});

                violateAndContinueFlow(sMessage, Collections.singleton(endOfLifetimeLocation), 0,
                        comments);

                // Emptying the set reports each ended lifetime once per path, and the set can then
                // be reused.
                trackedSet.clear();
            }
        }

        /**
         * Returns the first set that holds the region, in list order, skipping sets with the
         * structure marker when the used region is a structure.
         */
        private TrackedSet getSuspiciousTrackedSet(Region usedRegion) {
            for (TrackedSet ts : getState().getTrackedSetsArrayList()) {
                // non suspicious struct, do not report as violation
                if (ts.containsKey(_TRACKED_STRUCT) && usedRegion instanceof StructureRegion) {
                    continue;
                }
                if (ts.contains(usedRegion)) {
                    return ts;
                }
            }

            return null;
        }

        /**
         * The visitor is built with true for every element; all elements of the CFG are filled in
         * at once, which makes later lookups in _usedVariables non-null.
         */
        private void initCfg(IMethodCfg cfg) {
            ValueNotUsedVisitor visitor = new ValueNotUsedVisitor(true);
            for (IControlFlowElement element : cfg) {
                _usedVariables.put(element, visitor.getUsedValues(element));
            }

            _analyzedCfgs.add(cfg);
        }

        /**
         * Tracks the deallocated expression's region, and the region it refers to, both under the
         * same printed name.
         */
        private void addDeallocated(IExpression deallocated) {
            PathSimulationState state = getPath().getSimulationState();
            Region region = USimulationStateReading.getRegion(state, deallocated);

            String sDump = UExpressionDumper.getPresentationForExpression(getPath(), deallocated);

            addToTracked(region, sDump);

            region =
                    USimulationStateReading.getReferenceTarget(getPath().getSimulationState(),
                            region);

            addToTracked(region, sDump);
        }

        /**
         * Starts a new tracked set at the current path index; a region that is already tracked is
         * only marked suspicious, so the first end of lifetime stays as the cause.
         */
        private void addToTracked(Region region, String sVariable) {
            if (region != null) {
                if (getState().getFirstContainsTrackedSet(region) == null) {
                    int pathElementIndex =
                            getPath().getLastElementPointer().getElementNumber();
                    track(region, sVariable, pathElementIndex);
                } else {
                    _suspiciousRegions.add(region);
                }
            }
        }

        /**
         * Takes the first empty tracked set from the rule state and fills in the region, the index
         * and the name; the set is returned so callers can add markers.
         */
        private TrackedSet track(Region region, String sVariable, int pathElementIndex) {
            TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();

            trackedSet.add(region);
            trackedSet.addValue(_END_OF_LIFETIME, pathElementIndex);
            trackedSet.addValue(_END_OF_LIFETIME_VAR, sVariable);

            return trackedSet;
        }

        /**
         * Captures the return statement's printed value and path index when it is simulated,
         * because the path pointer will have moved on by the time the method exit uses them.
         */
        private class ReturnValueInfo {
            private final String _sVariable;
            private final int _pathElementIndex;

            public ReturnValueInfo(IReturnStatement returnStatement) {
                ISimpleExpression retValue = returnStatement.getReturnedValue();
                _sVariable =
                        UExpressionDumper.getPresentationForExpression(getPath(), retValue);
                _pathElementIndex = getPath().getLastElementPointer().getElementNumber();
            }
        }
    }
}
