/*
 * Reports reads of a value returned by a modeled library call after a later matching call has
 * invalidated it. After each simulated MethodExit, postSimulation asks six matchers whether the
 * call fits; the matchers are built in the constructor from one model stream. A fit invalidates
 * earlier tracked sets of that matcher and of the matchers it affects, then starts a new tracked
 * set holding the region of the call's result. Before each other element, preSimulation resolves
 * the region of every lvalue the element reads and reports the first one found in an invalidated
 * set. Region assignments remove the overwritten region from all sets, and the per-path state
 * deep-clones its own maps.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InvalidReturnRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{

    /**
     * Same order as the interpreters; a matcher's position in this list is the matcher index
     * stored for each tracked set and used by _affecting.
     */
    private final List<IMethodCallMatcher<ModelMethodDescriptor>> _methodMatchers;
    /**
     * Pairs of (matching matcher, affected matcher): a match of the first also invalidates the
     * tracked sets of the second.
     */
    private final List<Pair<Integer, Integer>> _affecting;
    
    public InvalidReturnRuleEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor)
    {
        super(parameters, descriptor);
        
        // Slot order here, in the matcher list and in the _affecting indexes must agree, e.g.
        // index 4 is the LOCALECONV aspect and 5 the SETLOCALE aspect.
        IModelInterpreter[] aModelInterpreters = new IModelInterpreter[6];
        aModelInterpreters[0] = new SingleAffectedValueInterpreter(ModelAspectId.INVALID_RETURN_CTIME_ASCTIME_MODEL, "inv_return_ctime_asctime");
        aModelInterpreters[1] = new SingleAffectedValueInterpreter(ModelAspectId.INVALID_RETURN_GMTIME_LOCALTIME_MODEL, "inv_return_gmtime_localtime");
        aModelInterpreters[2] = new SingleAffectedValueInterpreter(ModelAspectId.INVALID_RETURN_GETENV_MODEL, "inv_return_getenv");
        aModelInterpreters[3] = new SingleAffectedValueInterpreter(ModelAspectId.INVALID_RETURN_STRERROR_MODEL, "inv_return_strerror");
        aModelInterpreters[4] = new SingleAffectedValueInterpreter(ModelAspectId.INVALID_RETURN_LOCALECONV_MODEL, "inv_return_localeconv");
        aModelInterpreters[5] = new SingleAffectedValueInterpreter(ModelAspectId.INVALID_RETURN_SETLOCALE_MODEL, "inv_return_setlocale");
        
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( new InputStream[]{model}, aModelInterpreters);
        
        
        this._methodMatchers = new ArrayList<IMethodCallMatcher<ModelMethodDescriptor>>();
        _methodMatchers.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.INVALID_RETURN_CTIME_ASCTIME_MODEL)));
        _methodMatchers.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.INVALID_RETURN_GMTIME_LOCALTIME_MODEL)));
        _methodMatchers.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.INVALID_RETURN_GETENV_MODEL)));
        _methodMatchers.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.INVALID_RETURN_STRERROR_MODEL)));
        _methodMatchers.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.INVALID_RETURN_LOCALECONV_MODEL)));
        _methodMatchers.add(new MethodCallMatcher(builder.getModeler(ModelAspectId.INVALID_RETURN_SETLOCALE_MODEL)));
        
        _affecting = new ArrayList<Pair<Integer, Integer>>();
        // A SETLOCALE match (index 5) also invalidates results tracked for LOCALECONV (index 4);
        // there is no reverse pair, so a LOCALECONV match leaves SETLOCALE results valid.
        _affecting.add(new Pair<Integer, Integer>(5, 4));
    }

    @Override
    public IPresentationProvider getPresentationProvider( IViolation violation )
    {
        // Only the violation's important points and comments are passed on; the two other inputs
        // stay null.
        return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null, violation.getComments(), null);
    }

    @Override
    protected ViolationDetector createViolationDetector( RuleState state )
    {
        // The detector casts getState() to InvalidReturnRuleState, so this factory and
        // createRuleState must be changed together.
        return new InvalidReturnRuleViolationDetector(state);
    }
    
    @Override
    protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory )
    {
        return new InvalidReturnRuleState(startingPath, trackedSetFactory);
    }
    
    private class InvalidReturnRuleViolationDetector extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.TraverseAllPathsBeginWithMethodLeaderViolationDetector
    {

        protected InvalidReturnRuleViolationDetector( RuleState ruleState )
        {
            super(ruleState);
        }
        
        /**
         * Adds the expression itself if it is an lvalue, then recurses into the array and index of
         * an array access, the pointer of a dereference and the parent of a field access, so
         * reading a[i] also counts as reading a and i.
         */
        private void tryAddUsedvalue( Set<ILValue> usedValues, ISimpleExpression expression )
        {
            if( expression instanceof ILValue )
            {
                usedValues.add( (ILValue)expression );
            }
            if( expression instanceof ArrayElementAccess )
            {
                ArrayElementAccess access = (ArrayElementAccess)expression;
                tryAddUsedvalue( usedValues, access.getArray() );
                tryAddUsedvalue( usedValues, access.getIndex() );
            }
            else if( expression instanceof PointerDeref )
            {
                tryAddUsedvalue( usedValues, ((PointerDeref)expression).getPointer() );
            }
            else if( expression instanceof FieldAccess )
            {
                tryAddUsedvalue( usedValues, ((FieldAccess)expression).getParent() );
            }
        }
        
        private Set<ILValue> getUsedValues(IPathElement element)
        {
            // The LinkedHashSet drops duplicates and keeps first-seen order, which decides which
            // lvalue preSimulation reports when several qualify.
            Set<ILValue> usedValues = new LinkedHashSet<ILValue>();
            for ( ISimpleExpression expression : element.getCfgElement().getAccessedValues() )
                tryAddUsedvalue( usedValues, expression );
            return usedValues;
        }
        
        /**
         * Walks back from a MethodExit to the MethodEntering of the same call (compared with
         * equals) and returns its pointer; null if the element is not a MethodExit or no matching
         * entry precedes it.
         */
        private IFlowPathElementPointer getMethodEnterFromMethodExit(IFlowPathElementPointer pointer)
        {
            IPathElement element = pointer.getPathElement();
            if (!(element instanceof MethodExit))
                return null;
            IMethodCall methodCall = ((MethodExit)element).getMethodCall();
            while (pointer.hasPrevious()) {
                pointer = pointer.getPrevious();
                IPathElement elem = pointer.getPathElement();
                if (elem instanceof MethodEntering && ((MethodEntering)elem).getMethodCall().equals(methodCall))
                return pointer;
            }
            return null;
        }

        public boolean preSimulation(IPathElement element)
        {
            // Exits are only recorded, in postSimulation; they are not checked as reads here.
            if (element instanceof MethodExit)
                return super.preSimulation(element);
         
            InvalidReturnRuleState ruleState = (InvalidReturnRuleState)getState();
            PathSimulationState state = getPath().getSimulationState();
            
            Set<ILValue> usedValues = getUsedValues(element);
            for (ILValue value : usedValues)
            {
                Region region = USimulationStateReading.getRegion(state, value);
                // A null region yields no index, so lvalues without a resolved region are skipped.
                Integer index = ruleState.getIndexForViolation(region);
                if (index == null)
                    continue;
                
                List<Integer> importantElements = ruleState._importantElementsIndexes.get(index);
                // An invalidated set holds [index of the exit that produced the value, index of
                // the exit that invalidated it]; invalidateRegions appends the second entry only
                // once, when the set turns invalid.
                if (importantElements.size() != 2)
                {
                    Logger.INSTANCE.debug("List size should be 2, but it is " + importantElements.size() );
                    continue;
                }
                int causeElementNo = importantElements.get(0);
                int importantElementNo = importantElements.get(1);
                IPathElement causeElement = getPath().getElementPointer(causeElementNo).getPathElement();
                // The invalidating call is reported at its MethodEntering rather than at its exit.
                IFlowPathElementPointer importantElementPointer = getMethodEnterFromMethodExit(getPath().getElementPointer(importantElementNo));
                if (importantElementPointer == null)
                    continue; 
                IPathElement importantElement = importantElementPointer.getPathElement();
                if (!(causeElement instanceof MethodCallPathElement) || !(importantElement instanceof MethodCallPathElement))
                {
                    Logger.INSTANCE.debug("Important elements should refer to method calls. " );
                    continue;
                }
                
                String sFirstMethodName = ((MethodCallPathElement)causeElement).getMethodCall().getTargetMethod().getName();
                String sSecondMethodName = ((MethodCallPathElement)importantElement).getMethodCall().getTargetMethod().getName();
                String sMessage = null; 
                // Example: a result read after a second call to the same method uses pattern 0
                // with one name; a result invalidated by a different method, as through the
                // affecting pair, uses pattern 1 with both names.
                if (sFirstMethodName.equals(sSecondMethodName))
                    sMessage = UFormat.format(InvalidReturnRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], new Object[] { sFirstMethodName });
                else
                    sMessage = UFormat.format(InvalidReturnRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1], new Object[] { sFirstMethodName, sSecondMethodName });

                Set<Integer> importantElementsSet = new HashSet<Integer>();
                importantElementsSet.add(importantElementPointer.getElementNumber());
                ViolationPathComments comments = new ViolationPathComments();
                // The comment is attached to the same element number that is reported as
                // important.
                comments.append(importantElementPointer.getElementNumber(), Messages.INVALID_RETURN_COMMENT);
                // The path keeps going after the report; causeElementNo points at the exit that
                // produced the stale value.
                violateAndContinueFlow(sMessage, importantElementsSet, causeElementNo, comments);
                // At most one violation per element, for the first qualifying lvalue.
                break;
            }
            
            return super.preSimulation(element);
        }
        
        public void postSimulation(IPathElement element)
        {
            InvalidReturnRuleState ruleState = (InvalidReturnRuleState)getState();
            PathSimulationState state = getPath().getSimulationState();
            
            if (element instanceof MethodExit)
            {
                MethodExit exit = (MethodExit)element;
                for (int i = 0; i < _methodMatchers.size() ; ++i)
                {
                    if (_methodMatchers.get(i).match(exit.getMethodCall(), exit.getTargetMethod(), state))
                    {
                        // Invalidation runs before the new result is tracked; in the opposite
                        // order the fresh set would match its own matcher index, be invalidated at
                        // once and be flagged on its first read.
                        ruleState.invalidateRegions(i);
                        
                        // The result is tracked only if the call defines a variable whose region
                        // resolves; a discarded result still invalidates older ones.
                        Region region = USimulationStateReading.getRegion(state, exit.getMethodCall().getDefinedVariable());
                        
                        if (region != null) {
                            ruleState.addTracked(region, i);
                        }
                    }
                }
            }
            super.postSimulation(element);
        }
        
        /**
         * Removes the region from every tracked set, invalidated ones included, so it no longer
         * leads to a report.
         */
        private void clearRegion(Region region)
        {
            for (TrackedSet ts : getState().getTrackedSetsArrayList())
            {
                ts.remove(region);
            }
        }
        
        @Override
        public void regionAssignment(Region region, Value value, RegionAssignmentInfo info)
        {
            // Once a region is overwritten it no longer holds the tracked return value.
            super.regionAssignment(region, value, info);
            clearRegion(region);
            // also clear regions referring to this region
            for(Region referringRegion : USimulationStateReading.getReferringRegions(getState().getSimulationState(), region))
            {
                clearRegion(referringRegion);
            }
        }
    } 
    
    /**
     * Per-path bookkeeping keyed by tracked-set index: whether the set is still valid, which
     * matcher created it, and the path indexes of its producing and invalidating exits.
     */
    private class InvalidReturnRuleState extends RuleState
    {
        /**
         * Number of tracked sets handed out; the next addTracked fills this index and indexes are
         * never reused, so a set's entries in all three maps stay tied to it.
         */
        int _freeTrackedSetIndex;
        
        private Map<Integer, Boolean> _validTrackedSet;
        private Map<Integer, Integer> _matcherIndex;
        private Map<Integer, List<Integer>> _importantElementsIndexes;
        
        public InvalidReturnRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory )
        {
            super(path, trackedSetFactory);

            _freeTrackedSetIndex = 0;
            
            _validTrackedSet = new HashMap<Integer, Boolean>();
            _matcherIndex = new HashMap<Integer, Integer>();
            _importantElementsIndexes = new HashMap<Integer, List<Integer>>();
        }
        
        private void addTracked(Region region, int matcherIndex)
        {
            // A new set is created only when every existing one is taken; otherwise the existing
            // set at this index is filled.
            if (_freeTrackedSetIndex == getTrackedSetsArrayList().size())
            {
                addNewTrackedSet();
            }
            
            TrackedSet curTrackedSet = getTrackedSetsArrayList().get(_freeTrackedSetIndex);
            curTrackedSet.add(region);
            
            _validTrackedSet.put(_freeTrackedSetIndex, true);
            _matcherIndex.put(_freeTrackedSetIndex, matcherIndex);
            
            List<Integer> importantElementIndexes = new ArrayList<Integer>();
            // getSize()-1 is the element just simulated, i.e. the MethodExit seen in
            // postSimulation.
            importantElementIndexes.add(getPath().getSize()-1);
            _importantElementsIndexes.put(_freeTrackedSetIndex, importantElementIndexes);
            
            _freeTrackedSetIndex++;
        }
        
        private void invalidateRegions(int matcherIndex)
        {
            Set<Integer> indexesToInvalidate = new HashSet<Integer>();
            
            // The matcher's own earlier results are always invalidated, plus those of any matcher
            // it affects.
            indexesToInvalidate.add(matcherIndex);
            for (Pair<Integer, Integer> pair : _affecting )
            {
                if (pair.getFirst() == matcherIndex)
                {
                    indexesToInvalidate.add(pair.getSecond());
                }
            }
            
            for (Map.Entry<Integer, Integer> entry : _matcherIndex.entrySet())
            {
                if (indexesToInvalidate.contains(entry.getValue()))
                {
                    int key = entry.getKey();
                    // Already invalid sets are skipped, so their list keeps exactly two entries
                    // and points at the first invalidating call.
                    if (_validTrackedSet.get(key))
                    {
                        _validTrackedSet.put(key, false);
                        _importantElementsIndexes.get(key).add(getPath().getSize()-1);
                    }
                }
            }
        }
        
        private Integer getIndexForViolation(Region region)
        {
            if (region == null)
                return null;
            
            // Only invalidated sets count, so reading a still valid result is not reported; the
            // lowest index, the oldest set, wins.
            for (int i = 0; i < _freeTrackedSetIndex ; i++)
            {
                if (!_validTrackedSet.get(i))
                {
                    TrackedSet ts = getTrackedSetsArrayList().get(i);
                    if (ts.contains(region))
                    {
                        return i;
                    }
                }
            }
            
            return null;
        }

        @Override
        public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException
        {
            // New maps and new inner lists are made because invalidateRegions changes validity and
            // appends to the lists; shared objects would let one state's changes show up in the
            // other.
            InvalidReturnRuleState clone = (InvalidReturnRuleState)super.deepClone(clones);
            clone._validTrackedSet = new HashMap<Integer, Boolean>();
            
            for (Map.Entry<Integer, Boolean> entry : _validTrackedSet.entrySet())
            {
                clone._validTrackedSet.put(entry.getKey(), entry.getValue());
            }
            
            clone._matcherIndex = new HashMap<Integer, Integer>();
            
            for (Map.Entry<Integer, Integer> entry : _matcherIndex.entrySet())
            {
                clone._matcherIndex.put(entry.getKey(), entry.getValue());
            }
            
            clone._importantElementsIndexes = new HashMap<Integer, List<Integer>>();
            
            for (Map.Entry<Integer, List<Integer>> entry : _importantElementsIndexes.entrySet())
            {
                List<Integer> indexes = new ArrayList<Integer>();
                for (Integer index : entry.getValue())
                {
                    indexes.add(index);
                }
                clone._importantElementsIndexes.put(entry.getKey(), indexes);
            }
            
            return clone;
        }
    }
}
