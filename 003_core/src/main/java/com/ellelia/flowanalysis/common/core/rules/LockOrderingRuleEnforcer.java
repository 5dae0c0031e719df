/*
 * Builds a lock-acquisition-order graph while simulating every path, for use in finding
 * inconsistent lock ordering. Before each path element the detector checks whether the last
 * acquire failed, then handles modeled acquire or release calls and synchronized entries and
 * exits. Each acquire pushes the lock onto a per-path stack and adds an edge from every held lock
 * to the new one; each release removes the matching entry. Vertices and edges accumulate in the
 * enforcer, are handed to the listener in postBuildPaths, and are cleared when a suspicious
 * point's analysis finishes. Rule states are deep-cloned, so each path keeps its own stack.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.ISynchElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.checker.rule.LockOrderingRuleEnforcerData;
import com.ellelia.flowanalysis.common.core.checker.rule.LockOrderingRulePostProcessor;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataUtil;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.BidirectionalMap11;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.xtest.common.UObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Finds inconsistency in lock ordering.
 */
public class LockOrderingRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

    /**
     * Resolved from the mutex XML models in the constructor; decides which method calls count as
     * lock acquisitions.
     */
    private AbstractMethodMatcher<ModelMethodDescriptor> _lockAcquireMatcher = null;
    /**
     * Resolved from the same mutex models; decides which method calls count as lock releases.
     */
    private AbstractMethodMatcher<ModelMethodDescriptor> _lockReleaseMatcher = null;
    /**
     * Maps vertex numbers to lock expressions in both directions. Numbers are dense, starting at 0
     * in first-seen order, and getVertex keeps them unique by wrapper equality.
     */
    private BidirectionalMap11<Integer, VertexILValueWrapper> _verticesNumbers = new BidirectionalMap11<Integer, VertexILValueWrapper>();
    /**
     * Every ordering edge found so far, possibly with repeats, kept until the suspicious point
     * finishes.
     */
    private List<LockOrderingRuleEnforcerData.Edge> _edges = new ArrayList<LockOrderingRuleEnforcerData.Edge>();
    /**
     * Static, so every enforcer and every rule state shares it. It maps a type-operator key to a
     * single DummyILValue, which makes equal class locks one vertex. Access is guarded by the
     * class lock in addSynchronizedLock.
     */
    private static Map<String, ISimpleLValue> _mapVariables = new HashMap<String, ISimpleLValue>();
    /**
     * Nesting depth of LockOrderingRuleState.deepClone calls on this enforcer. The lock-simulator
     * extension is cloned only at depth 1.
     */
    int _deepClonelevel = 0;

    public LockOrderingRuleEnforcer( MultithreadingRuleParameters multiThreadingParams,
                                     ParameterizableMap parameters,
                                     IRuleDescriptor descriptor ) {
        // The acquire matcher comes from OPEN_RESOURCE_MODEL and the release matcher from
        // CLOSE_RESOURCE_MODEL, both built from the MUTEX_MODEL XML models.
        super( parameters, descriptor );
        IModelersBuilder<ModelMethodDescriptor> builder = multiThreadingParams
            .getModelersBuilder( UModels.getXmlModels( ModelAspectId.MUTEX_MODEL ) );
        _lockAcquireMatcher = builder.getModeler( ModelAspectId.OPEN_RESOURCE_MODEL );
        _lockReleaseMatcher = builder.getModeler( ModelAspectId.CLOSE_RESOURCE_MODEL );
    }

    /**
     * Wraps the matcher in a fresh MethodCallMatcher and asks it for the descriptor of this call
     * and target method under the current simulation state. Callers treat a null result as no
     * match.
     */
    private ModelMethodDescriptor getModelMethodDescriptor( AbstractMethodMatcher<ModelMethodDescriptor> methodMatcher,
                                                            MethodCallPathElement methodCallElement,
                                                            PathSimulationState simulationState ) {
        MethodCallMatcher<ModelMethodDescriptor> methodCallMatcher = new MethodCallMatcher<ModelMethodDescriptor>( methodMatcher );
        return methodCallMatcher.getAssociatedObject( methodCallElement.getMethodCall(), methodCallElement
            .getTargetMethod(), simulationState );
    }

    @Override
    protected ViolationDetector createViolationDetector( RuleState state ) {
        return new LockOrderingViolationDetector( state );
    }

    @Override
    protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
        return new LockOrderingRuleState( startingPath, trackedSetFactory );
    }

    @Override
    public IPresentationProvider getPresentationProvider( IViolation violation ) {
        return new LockOrderingRulePostProcessor.LockOrderingPresentationProvider( violation );
    }

    /**
     * Runs after the base class has built the paths, then reports the graph gathered so far to the
     * listener under this rule's id.
     */
    @Override
    public void postBuildPaths() {
        super.postBuildPaths();
        LockOrderingRulePostProcessor.Data data = new LockOrderingRulePostProcessor.Data( _verticesNumbers, _edges );
        getListener().ruleEnforcerDataFound( getDescriptor().getRuleDescription().getRuleId(), data );
    }

    /**
     * Clears the graph after each suspicious point, so vertex numbers restart at 0 and edges from
     * different points never mix.
     */
    @Override
    public void notifySuspiciousPointAnalysisFinished( IControlFlowElement suspiciousPoint ) {
        super.notifySuspiciousPointAnalysisFinished( suspiciousPoint );
        _verticesNumbers.clear();
        _edges.clear();
    }

    /**
     * Returns the existing number when an equal wrapper is already mapped. Otherwise it assigns
     * the current map size. Example: with vertices 0 and 1 present, a new lock gets 2, and asking
     * again for an equal lock returns 2.
     */
    private int getVertex( ILValue value ) {
        VertexILValueWrapper vertex = new VertexILValueWrapper( value );
        Integer index = _verticesNumbers.getKey( vertex );
        if( index != null )
            return index.intValue();

        index = Integer.valueOf( _verticesNumbers.size() );
        _verticesNumbers.put( index, vertex );
        return index.intValue();
    }

    /**
     * Records a directed edge from the held lock's vertex to the newly acquired lock's vertex. The
     * edge carries the current path and the pointer to the held lock's acquire element.
     */
    private void addEdge( StackElement prev, ILValue next, FlowPath flowPath, LockOrderingRuleEnforcerData.Edge.Type type ) {
        Integer prevIndex = Integer.valueOf( getVertex( prev._variable ) );
        Integer nextIndex = Integer.valueOf( getVertex( next ) );
        _edges.add( new LockOrderingRuleEnforcerData.Edge( prevIndex.intValue(), nextIndex.intValue(), flowPath,
            prev._lockElement, type ) );
    }

    private final class LockOrderingViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        protected LockOrderingViolationDetector( RuleState ruleState ) {
            super( ruleState );
        }

        /**
         * Undoes the most recent acquire. It pops at most _lastAddedNoOfLocks entries from the top
         * of the stack. Example: with a stack of size 3 and 2 added by the last acquire, the stack
         * drops to size 1 and the counter to 0. Edges already added stay in _edges.
         */
        private void unsuccessfulLockFound() {
            LockOrderingRuleState state = (LockOrderingRuleState)getState();
            state._extension.setLastPath( null );
            while( state._lockStack.size() > 0 && state._lastAddedNoOfLocks > 0 ) {
                state._lockStack.remove( state._lockStack.size() - 1 );
                --state._lastAddedNoOfLocks;
            }
        }

        /**
         * Asks a fresh LockSimulator whether the last acquire on this path failed, using the
         * state's shared extension.
         */
        private void handlePossibleUnsuccessfulLock() {
            LockSimulator simulator = new LockSimulator();
            if( simulator.wasLastLockUnsuccessful( ((LockOrderingRuleState)getState())._extension, getPath(),
                LockOrderingRuleEnforcer.this.getPathBuildingEnvironment() ) ) {
                unsuccessfulLockFound();
            }
        }

        @Override
        public boolean preSimulation( IPathElement element ) {
            handlePossibleUnsuccessfulLock();
            if( element instanceof MethodEntering ) {
                preSimulation( (MethodEntering)element );
            } else if( element instanceof ISynchElement ) {
                preSimulation( (ISynchElement)element );
            }
            return super.preSimulation( element );
        }

        /**
         * One method entry can match both the acquire model and the release model; both are
         * checked independently.
         */
        private void preSimulation( MethodEntering methodEntering ) {
            LockOrderingRuleState state = (LockOrderingRuleState)getState();
            ModelMethodDescriptor methodDescriptor = getModelMethodDescriptor( _lockAcquireMatcher, methodEntering,
                getPath().getSimulationState() );
            if( methodDescriptor != null ) {
                // Regions of the arguments or target that the model descriptor marks as affected
                // by the call; each becomes a separate acquire.
                List<Region> regions = UAffectedElement.getAffectedElementsRegions( methodDescriptor, methodEntering
                    .getMethodCall(), getState() );

                IFlowPathElementPointer pointer = getPath().getLastElementPointer();
                CallStack callStack = getPath().getForwardContext().getCallStack();
                // Searches the call stack from the innermost call outward for the first call that
                // has a source location.
                ListIterator<MethodCallPathElement> it = callStack.listIterator( callStack.size() );
                MethodCallPathElement elementWithSource = null;
                while( it.hasPrevious() ) {
                    MethodCallPathElement callElement = it.previous();
                    if( callElement.getCfgElement().getSourceLocation() != null ) {
                        elementWithSource = callElement;
                        break;
                    }
                }
                if( elementWithSource != null ) {
                    // walk back to the nearest call that has a source location
                    while( pointer != null && !((Object)pointer.getPathElement()).equals( elementWithSource ) &&
                        pointer.hasPrevious() ) {
                        pointer = pointer.getPrevious();
                    }
                }
                // The pointer recorded with the lock is the call found above, or the last path
                // element when no call had a source location. If the walk runs out of previous
                // elements, it is the element where it stopped.
                handleLockAcquire( pointer, state, regions );
            }

            methodDescriptor = getModelMethodDescriptor( _lockReleaseMatcher, methodEntering, getPath()
                .getSimulationState() );
            if( methodDescriptor != null ) {
                List<Region> regions = UAffectedElement.getAffectedElementsRegions( methodDescriptor, methodEntering
                    .getMethodCall(), getState() );
                // The regions are copied into a LinkedHashSet, which drops duplicates and keeps
                // their order for the release visitor.
                state.handleLockRelease( new LinkedHashSet<Region>( regions ) );
            }
        }

        /**
         * Handles synchronized entry and exit. A locked expression that is not an ILValue is
         * ignored.
         */
        private void preSimulation( ISynchElement synchElement ) {
            LockOrderingRuleState state = (LockOrderingRuleState)getState();
            ISimpleExpression simpleExpression = synchElement.getOriginalLockedExpression();
            List<Region> regions = new ArrayList<Region>();
            if( !(simpleExpression instanceof ILValue) ) {
                return;
            }
            Region region = USimulationStateReading.getRegion( getPath().getSimulationState(), (ILValue)simpleExpression );
            regions.add( region );
            if( synchElement instanceof IAcquireLockElement ) {
                IFlowPathElementPointer pointer = getPath().getLastElementPointer();
                if( simpleExpression instanceof ISimpleLValue ) {
                    // Only simple lvalues are registered, so the acquire visitor can reach them as
                    // extra roots even when no global or this reference leads to their region.
                    state.addSynchronizedLock( (ISimpleLValue)simpleExpression, region );
                }
                handleLockAcquire( pointer, state, regions );
            } else if( synchElement instanceof IReleaseLockElement ) {
                state.handleLockRelease( new LinkedHashSet<Region>( regions ) );
            }
        }

        private void handleLockAcquire( IFlowPathElementPointer pointer,
                                        LockOrderingRuleState state,
                                        List<Region> regions ) {
            // With a null pointer the acquire is skipped entirely. _lastAddedNoOfLocks is the number
            // of locks this acquire pushed, zero when it pushed none, so a rollback never pops the
            // locks of an older acquire.
            if( pointer != null ) {
                int previousSize = state._lockStack.size();
                for( Region region : regions ) {
                    state.handleLockAcquire( pointer, region );
                }
                // Each region pushes at most one entry, so this is between 0 and regions.size().
                // Example: size 2 before, two regions each matched gives 2.
                int added = state._lockStack.size() - previousSize;
                state._lastAddedNoOfLocks = added;
            }
        }

        @Override
        public void postSimulation( IPathElement element ) {
            if( element instanceof IDefinition ) {
                IDefinition definition = (IDefinition)element;
                IExpression expression = definition.getDefiningExpression();
                if( expression instanceof TypeOperatorExpression ) {
                    LockOrderingRuleState state = (LockOrderingRuleState)getState();
                    // Records which regions hold the result of a type operator, so
                    // addSynchronizedLock can later name a class lock by type.
                    state.trackTypeOperator( definition.getDefinedVariables(), (TypeOperatorExpression)expression );
                }
            }
            if( element instanceof MethodExit ) {
                MethodExit methodExit = (MethodExit)element;
                ModelMethodDescriptor methodDescriptor = getModelMethodDescriptor( _lockAcquireMatcher, methodExit,
                    getPath().getSimulationState() );
                if( methodDescriptor != null ) {
                    // Gives the acquire's exit to LockSimulator with the same extension that
                    // wasLastLockUnsuccessful reads before the next element.
                    LockSimulator.setConstraints( methodExit, methodDescriptor,
                        ((LockOrderingRuleState)getState())._extension, getPath() );
                }
            }
        }
    }

    /**
     * Per-path lock state; deepClone gives each branch its own copy of the stack, synchronized
     * locks and type list.
     */
    private class LockOrderingRuleState extends RuleState {

        /**
         * Locks currently held on this path, in acquisition order; the last entry is the most
         * recent.
         */
        private List<StackElement> /* StackElement */_lockStack = new ArrayList<StackElement>();
        /**
         * How many entries the most recent acquire pushed; used only to roll that acquire back.
         */
        private int _lastAddedNoOfLocks = 0;
        /**
         * Shared with LockSimulator, which both sets constraints on it and reads it to detect a
         * failed acquire.
         */
        private ILockSimulatorRuleStateExtension _extension = new LockSimulatorRuleStateExtension();
        /**
         * Lvalues locked by synchronized, keyed by lvalue, with the region they denoted; visited
         * as extra roots on each acquire and release.
         */
        private LinkedHashMap<ISimpleLValue, Region> _synchronizedLocks = new LinkedHashMap<ISimpleLValue, Region>();
        /**
         * Entry i is the type name plus operator text that belongs to tracked set i + 1; see
         * getKeyType.
         */
        private List<String> /* String */_types = new ArrayList<String>();

        public LockOrderingRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
            super( path, trackedSetFactory );
        }

        @Override
        public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
            // The lists and map are copied, so later pushes or pops on one branch do not affect
            // the other. The StackElement objects themselves are shared.
            LockOrderingRuleState state = (LockOrderingRuleState)super.deepClone( clones );
            state._lockStack = new ArrayList<StackElement>();
            state._synchronizedLocks = new LinkedHashMap<ISimpleLValue, Region>();
            state._lockStack.addAll( _lockStack );
            // The counter makes only the outermost clone in a nested deepClone chain copy
            // _extension. At deeper levels the clone keeps whatever super.deepClone put there.
            LockOrderingRuleEnforcer.this._deepClonelevel++;
            if( LockOrderingRuleEnforcer.this._deepClonelevel == 1 ) {
                state._extension = (ILockSimulatorRuleStateExtension)_extension.deepClone( clones );
            }
            LockOrderingRuleEnforcer.this._deepClonelevel--;
            for( Map.Entry<ISimpleLValue, Region> lock : _synchronizedLocks.entrySet() ) {
                state._synchronizedLocks.put( lock.getKey(), lock.getValue() );
            }
            state._types = new ArrayList<String>();
            state._types.addAll( _types );
            return state;
        }

        /**
         * Offers the visitor every root that can name a locked region: global variables, then
         * synchronized lvalues, then the this reference of each distinct target object on the call
         * stack.
         */
        private void handleLockAcquireRelease( ISimpleLValueRegionVisitor visitor ) {
            getSimulationState().getEnvironment().globals().visitSimpleLValueRegionPairs( visitor );
            for( Map.Entry<ISimpleLValue, Region> lock : _synchronizedLocks.entrySet() ) {
                visitor.visit( lock.getKey(), lock.getValue() );
            }
            ArrayList<IMethodVariables> callStackVariables = getSimulationState().getEnvironment()
                .getCallsStackVariables();
            Set<Region> visistedRegions = new HashSet<Region>();
            for( IMethodVariables variables : callStackVariables ) {
                Region targetObjectRegion = variables.getTargetObjectRegion();
                // Skips static frames with no target object and frames whose object was already
                // visited, so recursion on one object adds its this only once.
                if( targetObjectRegion == null || !visistedRegions.add( targetObjectRegion ) ) {
                    continue;
                }
                ThisReference thisReference = ThisReference.get( variables.getMethod().getDeclaringType() );
                visitor.visit( thisReference, targetObjectRegion );
            }
        }

        private void handleLockAcquire( IFlowPathElementPointer element, Region region ) {
            handleLockAcquireRelease( new LockOrderingAcquireSimpleLValueRegionVisitor( element, region ) );
        }

        private void handleLockRelease( Set<Region> regions ) {
            handleLockAcquireRelease( new LockOrderingReleaseSimpleLValueRegionVisitor( regions ) );
        }

        /**
         * Regions that cannot be resolved are skipped. When none resolve, no tracked set or type
         * entry is added, which keeps _types aligned with the tracked sets.
         */
        public void trackTypeOperator( ILValue[] definedVariables, TypeOperatorExpression expression ) {
            List<Region> trackedRegions = new ArrayList<Region>();
            Region region;
            for( ILValue simpleExpression : definedVariables ) {
                region = USimulationStateReading.getRegion( getSimulationState(), simpleExpression );
                if( region != null ) {
                    trackedRegions.add( region );
                }
            }
            if( trackedRegions.size() > 0 ) {
                TrackedSet trackedSet = addNewTrackedSet();
                for( Region trackedRegion : trackedRegions ) {
                    trackedSet.add( trackedRegion );
                }
                // The key is the operand type's name followed by the operator's toString text.
                String typeDump = UModelGeneralType.getName( expression.getTypeOperand() )
                    + expression.getOperator().toString();
                _types.add( typeDump );
            }
        }

        /**
         * Returns the type entry of the first tracked set, from index 1 up, that contains the
         * region, or null. Example: with _types [A, B], a region in set 2 yields B.
         */
        private String getKeyType( Region region ) {
            for( int i = 0; i < _types.size(); i++ ) {
                if( getTrackedSetsArrayList().get( i + 1 ).contains( region ) ) {
                    return _types.get( i );
                }
            }
            return null;
        }

        public void addSynchronizedLock( ISimpleLValue simpleLValue, Region region ) {
            // Guards the static _mapVariables, which other enforcers and states may use at the
            // same time.
            synchronized( LockOrderingRuleEnforcer.class ) {
                String key = getKeyType( region );
                // A this reference is retyped to the region's actual scalar type, so locking this
                // in a subclass and in its superclass gives distinct vertices.
                if( simpleLValue instanceof ThisReference && region instanceof ScalarRegion ) {
                    IModelGeneralType regionType = ((ScalarRegion)region).getType();
                    if( !((Object)regionType).equals( simpleLValue.getType() ) ) {
                        simpleLValue = ThisReference.get( regionType );
                    }
                }
                // A lock on a Class object whose region came from a type operator is replaced by
                // the shared DummyILValue for that key. Two synchronized statements on the same
                // type key then become one vertex, even across states.
                if( simpleLValue.getType().getName().equals( "java.lang.Class" ) && key != null ) {
                    if( _mapVariables.containsKey( key ) ) {
                        simpleLValue = _mapVariables.get( key );
                    } else {
                        simpleLValue = new DummyILValue( key );
                        _mapVariables.put( key, simpleLValue );
                    }
                }
                _synchronizedLocks.put( simpleLValue, region );
            }
        }

        /**
         * Pushes at most one stack entry per instance: the first reachable lvalue whose region, or
         * symbolic unknown value, matches the acquired one.
         */
        private final class LockOrderingAcquireSimpleLValueRegionVisitor implements ISimpleLValueRegionVisitor {

            private IFlowPathElementPointer _element = null;
            private Region _region = null;
            private UnknownValue _value = null;
            private boolean _bAdded = false;

            private LockOrderingAcquireSimpleLValueRegionVisitor( IFlowPathElementPointer element,
                                                                  Region region ) {
                super();
                _element = element;
                _region = region;
                // For a non-scalar region, the region's UnknownValue is kept as well, so an lvalue
                // whose region holds the same unknown value also counts as the acquired lock.
                if( !(region instanceof ScalarRegion) ) {
                    Value value = getSimulationState().getValue( region );
                    if( value instanceof UnknownValue ) {
                        _value = (UnknownValue)value;
                    }
                }
            }

            @Override
            public void visit( ISimpleLValue variable, Region region ) {
                Map<Region, ILValue> regionMap = new HashMap<Region, ILValue>();
                // Expands the visited root into it and its sub-regions, each paired with the
                // lvalue that names it.
                RegionsUtil.getRegionWithSubRegions( getSimulationContext(), region, variable, regionMap );
                Iterator<Map.Entry<Region, ILValue>> iter = regionMap.entrySet().iterator();
                while( iter.hasNext() ) {
                    Map.Entry<Region, ILValue> entry = iter.next();
                    Region reg = entry.getKey();
                    if( reg == null ) {
                        continue;
                    }
                    Value val = getSimulationState().getValue( reg );
                    boolean bAlreadyContainsThisRecursiveLock = false;
                    // A recursive lock already held under the same lvalue is pushed again but adds
                    // no edges. Re-entering it creates no ordering.
                    if( CommonThreadDataUtil.isRecursive( reg ) ) {
                        for( StackElement previousLock : _lockStack ) {
                            if( ((Object)previousLock._variable).equals( entry.getValue() ) ) {
                                bAlreadyContainsThisRecursiveLock = true;
                            }
                        }
                    }
                    if( !_bAdded &&
                        (reg.equals( _region ) || val != null && _value != null && val.equals( _value )) ) {
                        StackElement newElement = new StackElement( entry.getValue(), _element );
                        if( !bAlreadyContainsThisRecursiveLock ) {
                            for( StackElement previousLock : _lockStack ) {
                                // Two locks taken at the same pointer (several regions of one
                                // call) get SIMULTANEOUS edges both ways. Any earlier lock gets a
                                // CLASSIC edge to the new one. Example: holding a@p1 and taking c
                                // and d at p3 adds a to c, then a to d, c to d and d to c.
                                if( previousLock._lockElement.equals( _element ) ) {
                                    addEdge( previousLock, entry.getValue(), getPath(),
                                        LockOrderingRuleEnforcerData.Edge.Type.SIMULTANEOUS );
                                    addEdge( newElement, previousLock._variable, getPath(),
                                        LockOrderingRuleEnforcerData.Edge.Type.SIMULTANEOUS );
                                } else {
                                    addEdge( previousLock, entry.getValue(), getPath(),
                                        LockOrderingRuleEnforcerData.Edge.Type.CLASSIC );
                                }
                            }
                        }
                        _lockStack.add( newElement );
                        // A successful push clears the extension's last path.
                        _extension.setLastPath( null );
                        _bAdded = true;
                    }
                }
            }
        }

        /**
         * Removes, for a released region or for any region holding the same unknown value, the
         * most recent stack entry named by the same lvalue.
         */
        private final class LockOrderingReleaseSimpleLValueRegionVisitor implements ISimpleLValueRegionVisitor {

            private Set<Region> _regions = null;
            private Set<UnknownValue> _values = new HashSet<UnknownValue>();

            public LockOrderingReleaseSimpleLValueRegionVisitor( Set<Region> regions ) {
                super();
                _regions = regions;
                for( Region region : _regions ) {
                    Value value = getSimulationState().getValue( region );
                    if( value instanceof UnknownValue ) {
                        _values.add( (UnknownValue)value );
                    }
                }
            }

            @Override
            public void visit( ISimpleLValue simpleLValue, Region region ) {
                Map<Region, ILValue> regionMap = new HashMap<Region, ILValue>();
                RegionsUtil.getRegionWithSubRegions( getSimulationContext(), region, simpleLValue, regionMap );
                Iterator<Map.Entry<Region, ILValue>> iter = regionMap.entrySet().iterator();
                while( iter.hasNext() ) {
                    Map.Entry<Region, ILValue> entry = iter.next();
                    Region reg = entry.getKey();
                    Value val = getSimulationState().getValue( reg );
                    // A value that is not an UnknownValue cannot be in _values, so only regions
                    // match in that case.
                    if( _regions.contains( reg ) || _values.contains( val ) ) {
                        // Searches from the top, so nested acquisitions of the same lvalue are
                        // released innermost first.
                        ListIterator<StackElement> it = _lockStack.listIterator( _lockStack.size() );
                        while( it.hasPrevious() ) {
                            StackElement element = it.previous();
                            if( ((Object)element._variable).equals( entry.getValue() ) ) {
                                it.remove();
                                // Returns after one removal, so a single visit removes at most one
                                // entry. Other roots visited later can still remove entries named
                                // by their own lvalues.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A held lock: the lvalue naming it and the path pointer of its acquire. Pointer equality
     * marks simultaneous acquisitions.
     */
    private static final class StackElement {

        private ILValue _variable = null;
        private IFlowPathElementPointer _lockElement = null;

        private StackElement( ILValue variable, IFlowPathElementPointer lockElement ) {
            super();
            _variable = variable;
            _lockElement = lockElement;
        }
    }

    /**
     * Represents a lock on a class object, named by its type-operator key. Only getPresentation
     * works; every other method throws UnsupportedOperationException. It has no equals override,
     * so equal keys match only through the one shared instance kept in _mapVariables.
     */
    public static final class DummyILValue implements ISimpleLValue {

        private static final long serialVersionUID = 3378966210248328822L;

        private final String _presentation;

        public DummyILValue( String presentation ) {
            _presentation = presentation;
        }

        public String getPresentation() {
            return _presentation;
        }

        public PointerDeref getPointerDeref() {
            throw new UnsupportedOperationException();
        }

        public FieldAccess getFieldAccess( IModelField field ) {
            throw new UnsupportedOperationException();
        }

        public ArrayElementAccess getArrayElementAccess( ITyped index ) {
            throw new UnsupportedOperationException();
        }

        public IModelGeneralType getType() {
            throw new UnsupportedOperationException();
        }

        public void visitParentLValues( ILValueVisitor visitor ) {
            throw new UnsupportedOperationException();
        }

        public void visitAllLValues( ILValueVisitor visitor ) {
            throw new UnsupportedOperationException();
        }

        public boolean mayRepresentNull() {
            throw new UnsupportedOperationException();
        }

        public ISimpleExpression[] getValues() {
            throw new UnsupportedOperationException();
        }

        public void accept( IExpressionVisitor visitor ) {
            throw new UnsupportedOperationException();
        }

        public void processExpression( ICfgProcessor writer ) {
            throw new UnsupportedOperationException();
        }

        public int getId() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Graph vertex key. Field accesses on a this reference compare by field and parent; every
     * other lvalue uses its own equals and hashCode.
     */
    public static class VertexILValueWrapper implements Serializable {

        private static final long serialVersionUID = 8505145800949059535L;
        private ILValue _value;

        public VertexILValueWrapper( ILValue value ) {
            super();
            _value = value;
        }

        public ILValue getValue() {
            return _value;
        }

        /**
         * True only for a FieldAccess whose parent is a ThisReference.
         */
        private boolean isFieldAccessOnThisReference() {
            if( _value instanceof FieldAccess ) {
                return ((FieldAccess)_value).getParent() instanceof ThisReference;
            }
            return false;
        }

        @Override
        public int hashCode() {
            if( isFieldAccessOnThisReference() ) {
                return Arrays.hashCode( new Object[] { ((FieldAccess)_value).getField(),
                    ((FieldAccess)_value).getParent() } );
            }
            return _value.hashCode();
        }

        @Override
        public boolean equals( Object obj ) {
            if( !(obj instanceof VertexILValueWrapper) ) {
                return false;
            }
            VertexILValueWrapper other = (VertexILValueWrapper)obj;
            // Only when both sides are field accesses on this are field and parent compared with
            // UObject.equals. In every other case, including mixed ones, the wrapped values'
            // equals decides.
            if( isFieldAccessOnThisReference() && other.isFieldAccessOnThisReference() ) {
                IModelField thisModelField = ((FieldAccess)_value).getField();
                IModelField otherModelField = ((FieldAccess)other._value).getField();
                ILValue parent = ((FieldAccess)_value).getParent();
                ILValue otherParent = ((FieldAccess)other._value).getParent();
                return UObject.equals( thisModelField, otherModelField ) && UObject.equals( parent, otherParent );
            }
            return _value.equals( other._value );
        }
    }
}
