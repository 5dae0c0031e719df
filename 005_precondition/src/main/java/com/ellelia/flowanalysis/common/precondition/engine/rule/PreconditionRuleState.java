/*
 * Per-path state for precondition analysis, built on the simulation rule state. It keeps two keyed
 * tracked sets of memory regions: one for values known to be non-null, and one for target objects
 * of entered calls. It builds a Recipe by collecting coverable source lines from the path, and the
 * recipe is later tagged with a path status or an exception type. It also records the latest
 * exception cause, static initialization guards, the depths of limited method calls, and known
 * replacements for array accesses with unknown indexes, keyed by path index. deepClone gives each
 * copy its own containers for all of this.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.precondition.engine.rule.lines.ICoverableLinesStrategy;
import com.ellelia.flowanalysis.common.precondition.io.output.Recipe;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreconditionRuleState extends SimulationBasedRuleEnforcer.RuleState {

    /**
     * Set by createAndInitRecipe or setRecipe and null until then; the status setters do nothing
     * while it is null.
     */
    private Recipe _recipe;
    private boolean _isAnyStaticVariableNotInitialized;
    private boolean _foundRuntimeException;

    /**
     * Replaced on each setLastExceptionCause call; while it is null, both query methods return
     * false.
     */
    private ExceptionCause _lastExceptionCause;

    private final ICoverableLinesStrategy _coverableLinesStrategy;
    private List<StaticVariableInitializationGuard> _listOfStaticGuardVariables = new ArrayList<>();

    /**
     * Holds call-stack sizes, not a stack: repeated entries at one depth collapse into one, so its
     * size counts distinct depths.
     */
    private Set<Integer> _limitedEnteredMethodCallDepthStack = new HashSet<>();

    private final String _sEntryPointFile;
    private final String _sEntryPointMethod;

    /**
     * Holds the control-flow elements at which isNullSafe(ILValue) found a tracked region;
     * isNullSafe(IControlFlowElement) reads it.
     */
    private Set<IControlFlowElement> _setOfNullSavePathElements = new HashSet<>();

    /**
     * Maps a (path index, array access with unknown index) key to the array access with the known index.
     */
    private Map<Pair<Integer, ArrayElementAccess>, ArrayElementAccess> _unknownToKnownArrayIndexesMap = new HashMap<>();

    private static final String TARGET_OBJECTS_OF_METHOD_CALLS_FA_ENTERED = "TARGET_OBJECTS_OF_METHOD_CALLS_FA_ENTERED";
    private static final String NULL_SAFE_VALUES = "NULL_SAFE_VALUES";


    public PreconditionRuleState(SimulationBasedRuleEnforcer simulationBasedRuleEnforcer,
                                 FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory,
                                 ICoverableLinesStrategy coverableFilter,
                                 String sEntryPointFile, String sEntryPointFunction){
        simulationBasedRuleEnforcer.super(path, trackedSetFactory);
        _coverableLinesStrategy = coverableFilter;
        _sEntryPointFile = sEntryPointFile;
        _sEntryPointMethod = sEntryPointFunction;
    }

    /**
     * Adds the value's region to the NULL_SAFE_VALUES set, which is created on first use.
     */
    public void trackNonNullValue(ILValue value) {
        TrackedSet trackedSet = getOrCreateTrackedSetContainedKeyValue(NULL_SAFE_VALUES);
        Region r = USimulationStateReading.getRegion(getSimulationState(), value);
        /*
        * NULL value should not be tracked.
        */
        if (r == null) {
            return;
        }
        trackedSet.add(r);
    }

    /**
     * Besides answering, it records the current last path element when the region is tracked, so a
     * later isNullSafe(IControlFlowElement) call on that element returns true.
     */
    public boolean isNullSafe(ILValue value) {
        IControlFlowElement cfe = getPath().getLastPathElement().getCfgElement();
        TrackedSet trackedSet = getOrCreateTrackedSetContainedKeyValue(NULL_SAFE_VALUES);
        Region r = USimulationStateReading.getRegion(getSimulationState(), value);
        if (trackedSet.contains(r)) {
           _setOfNullSavePathElements.add(cfe);
        }
        return trackedSet.contains(r);
    }

    public boolean isNullSafe(IControlFlowElement cfe) {
        return _setOfNullSavePathElements.contains(cfe);
    }

    public int getLimitedEnteredMethodCallStackSize(){
        return _limitedEnteredMethodCallDepthStack.size();
    }

    /**
     * Records the current call-stack depth; with 3 frames on the stack, it adds 3.
     */
    public void enterToLimitedMethodCall(){
        int callStackSize = getSimulationState().getEnvironment().getCallsStackVariables().size();
        _limitedEnteredMethodCallDepthStack.add(callStackSize);
    }

    /**
     * Removes the depth one above the current one. With 2 frames on the stack it removes 3, which
     * clears an entry that enterToLimitedMethodCall recorded while 3 frames were present. Entries
     * at other depths stay.
     */
    public void exitFromMethodCall(){

        int callStackSize = getSimulationState().getEnvironment().getCallsStackVariables().size();
        _limitedEnteredMethodCallDepthStack.remove(callStackSize +1);
    }

    public void setLastExceptionCause(IModelGeneralType[] aModelGeneralTypes, boolean isCallToNonEnteredMethod){
        _lastExceptionCause = new ExceptionCause(aModelGeneralTypes, isCallToNonEnteredMethod);
    }

    public boolean isLastExceptionCauseIsCallToNonEnteredMethod() {
        return _lastExceptionCause != null && _lastExceptionCause._isCallToNonEnteredMethod;
    }

    /**
     * Compares the given type with equals against every recorded exception type; returns false
     * when no cause was set.
     */
    public boolean isLastExceptionCauseTypeMatch(IModelGeneralType type) {
        return _lastExceptionCause != null && _lastExceptionCause.contains(type);
    }

    public void addStaticGuardVariable(StaticVariableInitializationGuard variable) {
        _listOfStaticGuardVariables.add(variable);
    }

    public List<StaticVariableInitializationGuard> getListOfStaticGuardVariables() {
        return _listOfStaticGuardVariables;
    }

    public Recipe getRecipe(){
        return _recipe;
    }

    public void setIsAnyStaticVariableNotInitialized(boolean isAnyStaticVariableNotInitialized){
        _isAnyStaticVariableNotInitialized = isAnyStaticVariableNotInitialized;
    }

    public void setFoundRuntimeException(boolean foundRuntimeException) {
        _foundRuntimeException = foundRuntimeException;
    }

    public boolean foundRuntimeException() {
        return _foundRuntimeException;
    }

    public boolean isAnyStaticVariableNotInitialized(){
        return _isAnyStaticVariableNotInitialized;
    }

    public boolean existRecipe(){
        return _recipe != null;
    }

    /**
     * Replaces any existing recipe with a fresh one for the entry point. It then walks the path
     * backwards, from the element before the last one down to the first, adding each coverable
     * element's source line. The last element is skipped: for a path A, B, C, it adds the lines of
     * B and then A.
     */
    public Recipe createAndInitRecipe(){
        FlowPath path = getPath();
        IFlowPathElementPointer pointer = path.getLastElementPointer();
        pointer = pointer.getPrevious();
        _recipe = new Recipe(_sEntryPointFile, _sEntryPointMethod);
        while (pointer != null){
            IPathElement element = pointer.getPathElement();
            addCoveredLine(element);
            pointer = pointer.getPrevious();
        }
        return _recipe;
    }

    /**
     * A recipe must exist; only elements that the coverable-lines strategy accepts get their line
     * put.
     */
    public void addCoveredLine(IPathElement element){
        if(_coverableLinesStrategy.isCFECoverable(element.getCfgElement())){
            _recipe.putLine(element.getCfgElement().getSourceLocation());
        }
    }

    /**
     * Unlike addCoveredLine, it makes no coverability check; a recipe must exist.
     */
    public void removeCoveredLine(IPathElement element){
        _recipe.removeLine(element.getCfgElement().getSourceLocation());
    }

    public void setRecipe(Recipe recipe){
        _recipe = recipe;
    }

    /**
     * Sets the status to EXCEPTION_THROWN along with the exception type; nothing happens while no
     * recipe exists.
     */
    public void setExceptionThrownPathStatus(String sExceptionType){
        if (_recipe == null) return;
        _recipe.setPathStatus("EXCEPTION_THROWN");
        _recipe.setExceptionType(sExceptionType);
    }

    public void setPathStatus(String sPathStatus) {
        if (_recipe == null) return;
        _recipe.setPathStatus(sPathStatus);
    }

    /**
     * The entry is keyed by the index of the path's last element, which is size minus one: on a
     * 5-element path, the key is 4.
     */
    public void saveKnownArrayIndexes(ArrayElementAccess unknownAccess, ArrayElementAccess knownAccess){
        int pathIndex = getPath().getSize() -1;
        Pair<Integer, ArrayElementAccess> key = new Pair<>(pathIndex, unknownAccess);
        _unknownToKnownArrayIndexesMap.put(key, knownAccess);
    }

    /**
     * pathSize is used as-is in the key, so to find an entry saved by saveKnownArrayIndexes, the
     * caller must pass that saved index. Returns null when there is no entry.
     */
    public ArrayElementAccess getKnownArrayAccess(int pathSize, ArrayElementAccess unknownAccess){
        Pair<Integer, ArrayElementAccess> key = new Pair<>(pathSize, unknownAccess);

        return _unknownToKnownArrayIndexesMap.get(key);
    }

    /**
     * Adds the region to one tracked set for the key, creating that set if it is missing.
     */
    public void trackTargetObjRegionOfEnteredCall(Region region) {
        TrackedSet trackedSet = getOrCreateTrackedSetContainedKeyValue(TARGET_OBJECTS_OF_METHOD_CALLS_FA_ENTERED);
        trackedSet.add(region);
    }

    /**
     * Searches every tracked set that holds the key, not only the one
     * trackTargetObjRegionOfEnteredCall adds to.
     */
    public boolean targetObjectOfEnteredCallIsTracked(Region region) {
        List<TrackedSet> trackedSets = getAllTrackedSetsContainedKeyValue(TARGET_OBJECTS_OF_METHOD_CALLS_FA_ENTERED);

        return trackedSets.stream().anyMatch(ts -> ts.contains(region));
    }

    /**
     * Gives the clone its own list, sets and map, so additions to the clone do not reach this
     * state. The elements inside those containers are shared, except the recipe, which is
     * deep-cloned through the clones map. Fields not reassigned here, such as the lines strategy
     * and the entry point names, keep what super.deepClone set.
     */
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
        // Create the shallow clone
        PreconditionRuleState state = (PreconditionRuleState)super.deepClone(clones);

        // clone all fields
        if (_recipe != null){
            state._recipe = UDeepCloning.getClone(clones, _recipe);
        }
        
        state._listOfStaticGuardVariables = new ArrayList<>();
        for(StaticVariableInitializationGuard variable: _listOfStaticGuardVariables){
            state._listOfStaticGuardVariables.add(variable);
        }

        state._foundRuntimeException = _foundRuntimeException;
        state._isAnyStaticVariableNotInitialized = _isAnyStaticVariableNotInitialized;

        if(_lastExceptionCause != null) {
            // The clone gets a new cause object, but its array of exception types is shared with
            // this state.
            state._lastExceptionCause =  new ExceptionCause(_lastExceptionCause._aExceptionTypes, _lastExceptionCause._isCallToNonEnteredMethod);
        }

        state._limitedEnteredMethodCallDepthStack = new HashSet<>();
        for(Integer value: _limitedEnteredMethodCallDepthStack){
            state._limitedEnteredMethodCallDepthStack.add(value);
        }

        state._setOfNullSavePathElements = new HashSet<>();
        for(IControlFlowElement element: _setOfNullSavePathElements){
            state._setOfNullSavePathElements.add(element);
        }

        state._unknownToKnownArrayIndexesMap = new HashMap<>();
        for (Map.Entry<Pair<Integer, ArrayElementAccess>, ArrayElementAccess> entry : _unknownToKnownArrayIndexesMap.entrySet()){
            // The key is rebuilt from the same index and the same access object, so lookups behave
            // as they do in the original map.
            Pair<Integer, ArrayElementAccess> newKey = new Pair<>(entry.getKey().getFirst(),
                    entry.getKey().getSecond());
            state._unknownToKnownArrayIndexesMap.put(newKey, entry.getValue());
        }

        return state;
    }

    private static class ExceptionCause {
        private IModelGeneralType[] _aExceptionTypes;
        private boolean _isCallToNonEnteredMethod;

        public ExceptionCause(IModelGeneralType[] aExceptionTypes, boolean isCallToNonEnteredMethod){
            _aExceptionTypes = aExceptionTypes;
            _isCallToNonEnteredMethod = isCallToNonEnteredMethod;
        }

        /**
         * Searches the recorded types one by one, using equals.
         */
        private  boolean contains(IModelGeneralType generalType) {
            return Arrays.asList(_aExceptionTypes).contains(generalType);
        }
    }
}
