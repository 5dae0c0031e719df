/*
 * Reports a method as unreachable when the forward simulation reaches the start of a method whose
 * only callers are itself, or, with the "isTransitive" parameter set, when no chain of calls from
 * outside reaches it. The suspicious point matcher does the work in preSimulation: it forwards
 * each additionally used method of the element to the listener, then checks method leaders that
 * subclasses accept through shouldMethodBeChecked. The transitive check lazily builds one cached
 * set per enforcer, from a CompactMethodCallGraph by identifier or from any other graph by
 * IModelMethod. Each hit is sent to the listener as ViolationData.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.MultiplePathsWithSameCausePresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactLanguageElementsCache;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.UViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses choose which methods are checked through the two shouldMethodBeChecked overloads: the
 * IModelMethod one for the direct check and the model-graph set, the ICompactMethod one for the
 * identifier-based set.
 */
public abstract class UnreachableMethodRuleEnforcer extends ForwardRuleEnforcer {
    
    /**
     * Compared with equals against the map values, so the Integer's contents decide rather than
     * its identity.
     */
    private final static Integer ZERO = Integer.valueOf(0);
    
    /**
     * Read once from the "isTransitive" parameter; when false, only methods called by nobody but
     * themselves are reported, and neither cache below is ever built.
     */
    private final boolean _bTransitive;
    /**
     * Null until the first transitive check on a non-compact call graph; afterwards it holds every
     * method found unreachable and is reused for all later elements.
     */
    private LinkedHashSet<IModelMethod> _unreachableMethods = null;
    /**
     * Same cache for the compact call graph, keyed by method identifier; the error exit of the
     * compact computation also assigns it, so that computation is not run again.
     */
    private LinkedHashSet<String> _unreachableMethodsIdentifiers = null;
    
    public UnreachableMethodRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(parameters, descriptor);
        _bTransitive = parameters.getBooleanValue("isTransitive");
    }
    
    /**
     * Each rule state gets a new matcher, but all matchers share this enforcer's caches and
     * transitive flag.
     */
    @Override
    protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
        return new UnreachableMethodSuspiciousPointMatcher(state);
    }

    @Override
    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new ForwardViolationDetector(state);
    }

    @Override
    public IPresentationProvider getPresentationProvider(IViolation violation) {
        return new MultiplePathsWithSameCausePresentationProvider(violation.getPath());
    }
    
    protected abstract boolean shouldMethodBeChecked(IModelMethod cfgMethod);
    
    protected abstract boolean shouldMethodBeChecked(ICompactMethod compactMethod);

    /**
     * Records the incoming calls of one called method into the shared maps: it counts calls from
     * other methods in timesCalledMap, appends the method to each caller's outgoing list in graph,
     * and maps each newly seen caller to its ICompactMethod. A caller met here for the first time
     * gets a count of zero, which stays unless that caller is later analysed as a called method
     * and its real count replaces it.
     */
    private void analyzeMethodIdentifier(String sMethodIdentifier, CompactMethodCallGraph methodCallGraph,
            Map<String, LinkedList<String>> graph, Map<String, Integer> timesCalledMap, Map<String, ICompactMethod> identifierToCompactCfgMap) {
        List<ICompactMethodCall> methodCalls = methodCallGraph.getMethodCallsToMethodFromIdentifier(sMethodIdentifier);
        int iTimesCalled = 0;

        for (Iterator<ICompactMethodCall> iterCallers = methodCalls.iterator(); iterCallers.hasNext();) {
            ICompactMethodCall methodCall = iterCallers.next();
            String sCallMethodIdentifier = methodCall.getCompactCfg().getMethodIdentifier();
            // Self-calls are left out of both the count and the edges, so a method that only calls
            // itself can still reach zero incoming calls.
            if (sMethodIdentifier.equals(sCallMethodIdentifier)) {
                continue;
            }
            iTimesCalled++; //this is method call without loop

            // One entry per call, not per distinct caller: a caller making two calls appends this
            // method twice, matching the two counts it added, so the later decrements balance.
            LinkedList<String> destMethodsList = graph.get(sCallMethodIdentifier);
            if (destMethodsList == null) {
                destMethodsList = new LinkedList<String>();
                destMethodsList.add(sMethodIdentifier);
                graph.put(sCallMethodIdentifier, destMethodsList);
                timesCalledMap.put(sCallMethodIdentifier, ZERO);
                CompactLanguageElementsCache.INSTANCE.getMethod(methodCall.getCompactCfg().getMethodUniqueId());
                identifierToCompactCfgMap.put(sCallMethodIdentifier,
                        CompactLanguageElementsCache.INSTANCE.getMethod(methodCall.getCompactCfg().getMethodUniqueId()));
            } else
                destMethodsList.add(sMethodIdentifier);
        }
        // Written after the loop so it replaces any zero set while this method was known only as a
        // caller.
        timesCalledMap.put(sMethodIdentifier, iTimesCalled);
        LinkedList<String> destMethodsList = graph.get(sMethodIdentifier);
        if (destMethodsList == null) {
            graph.put(sMethodIdentifier, new LinkedList<String>()); //every analysed method gets an entry
        }
    }
    
    /**
     * Computes the transitive unreachable set for the compact graph in three passes: analyse every
     * called identifier, map the remaining identifiers to compact methods, then peel off methods
     * whose incoming count drops to zero. Example: nothing calls A, A calls B twice, B calls C and
     * C calls itself; the counts are A=0, B=2, C=1, so A is seeded, removing A takes B to 0, and
     * removing B takes C to 0, giving {A, B, C} if all are checked. Methods that call each other
     * in a cycle never drop to zero.
     */
    private void preprocessUnreachableMethodsUsingCompactData(){
        LinkedHashSet<String> tempMapUnreachableMethods = new LinkedHashSet<String>();
        
        // The cast holds because preSimulation only calls this after checking that the graph is a
        // CompactMethodCallGraph.
        CompactMethodCallGraph methodCallGraph = (CompactMethodCallGraph) getPathBuildingEnvironment().getMethodCallGraph();

        Map<String, LinkedList<String>> graph = new LinkedHashMap<String, LinkedList<String>>();
        Map<String, Integer> timesCalledMap = new LinkedHashMap<String, Integer>();
        Map<String, ICompactMethod> identifierToCompactCfgMap = new LinkedHashMap<String, ICompactMethod>();
        List<String> allMethods = methodCallGraph.getCalledMethodsIdentifiers();
        for (String sMethodIdentifier : allMethods){
            analyzeMethodIdentifier( sMethodIdentifier, methodCallGraph,
                    graph, timesCalledMap, identifierToCompactCfgMap );
        }
        for (String sMethodIdentifier : allMethods){ //methods without calls
            // Identifiers already mapped as callers keep that mapping; the rest take their compact
            // method from the target of their first incoming call.
            if( identifierToCompactCfgMap.containsKey( sMethodIdentifier ) ) {
                continue;
            }
            List<ICompactMethodCall> methodCalls = methodCallGraph.getMethodCallsToMethodFromIdentifier(sMethodIdentifier);
            if( methodCalls.size() == 0 ) {
                // Returning here leaves _unreachableMethodsIdentifiers empty.
                Logger.INSTANCE.error( "Method calls are empty for method identifier " + sMethodIdentifier );
                _unreachableMethodsIdentifiers = tempMapUnreachableMethods;
                return;
            }
            identifierToCompactCfgMap.put( sMethodIdentifier,
                    CompactLanguageElementsCache.INSTANCE.getMethod(methodCalls.iterator().next().getTargetSourceMethodUniqueId() ));             
        }        
        // Work list processed first-in first-out; because timesCalledMap is a LinkedHashMap, seeds
        // enter in the order the methods were first met.
        LinkedList<String> queue = new LinkedList<String>();

        //  find elements with 0 incoming edges
        for (Iterator<java.util.Map.Entry<String, Integer>> iter = timesCalledMap.entrySet().iterator();
            iter.hasNext();) {
            java.util.Map.Entry<String, Integer> timesCalledEntry = iter.next();
            // A method that fails shouldMethodBeChecked is never seeded, so its calls are never
            // subtracted and its callees may stay counted as reachable.
            if (ZERO.equals(timesCalledEntry.getValue()) &&
                shouldMethodBeChecked( identifierToCompactCfgMap.get( timesCalledEntry.getKey())) ) {
                queue.add(  timesCalledEntry.getKey());
                tempMapUnreachableMethods.add(timesCalledEntry.getKey());
            }
        }

        Integer timesCalled;
        List<String> callsDestinations;
        // remove elements successively
        while (!queue.isEmpty()) {
            String sMethodIdentifier = queue.removeFirst();
            callsDestinations = graph.get(sMethodIdentifier);
            for (String sCallDestination : callsDestinations) {
                timesCalled = timesCalledMap.get(sCallDestination);
                // Every edge from a removed method is subtracted, even for callees that are not
                // checked; since a count only falls, it hits zero once, so each callee is queued
                // at most once.
                timesCalledMap.put(sCallDestination, --timesCalled);
                
                if (ZERO.equals(timesCalled) && shouldMethodBeChecked(identifierToCompactCfgMap.get( sCallDestination ))) {
                    queue.add(sCallDestination);
                    tempMapUnreachableMethods.add(sCallDestination);
                }
            }
        }
        // Assigned only at the end, so an exception during the computation leaves the cache null
        // and a later element tries again.
        _unreachableMethodsIdentifiers = tempMapUnreachableMethods;
    }
    
    /**
     * Same peeling scheme as the compact version, but over the IModelMethod keys from getMethods,
     * with no separate lookup map because shouldMethodBeChecked takes the model method directly.
     */
    private void preprocessUnreachableMethods() {
        LinkedHashSet<IModelMethod> tempMapUnreachableMethods = new LinkedHashSet<IModelMethod>();
        
        IMethodCallGraph methodCallGraph = getPathBuildingEnvironment().getMethodCallGraph();
     
        Map<IModelMethod, LinkedList<IModelMethod>> graph = new LinkedHashMap<IModelMethod, LinkedList<IModelMethod>>();      
        Map<IModelMethod, Integer> timesCalledMap = new LinkedHashMap<IModelMethod, Integer>();
     
        List<IModelMethod> allMethods = methodCallGraph.getMethods();
        for (Iterator<IModelMethod> iterCalled = allMethods.iterator(); iterCalled.hasNext(); ) {
            IModelMethod method = iterCalled.next();
            int iTimesCalled = 0;
            // Each entry of the caller array adds one to the count and appends this method once
            // more to that caller's list, keeping counts and edges balanced.
            for (IModelMethod sourceCallMethod : methodCallGraph.getMethodsCallingMethod(method)) {
                if (method.equals(sourceCallMethod)) {
                    continue;
                }
                iTimesCalled++; //this is method call without loop
                
                LinkedList<IModelMethod> destMethodsList = graph.get(sourceCallMethod);
                if (destMethodsList == null) {
                    destMethodsList = new LinkedList<IModelMethod>();
                    destMethodsList.add(method);
                    graph.put(sourceCallMethod, destMethodsList);
                    // Provisional zero for a caller not yet analysed; its own count replaces it if
                    // it is analysed later in the loop.
                    timesCalledMap.put(sourceCallMethod, ZERO);
                } else
                    destMethodsList.add(method);
            }
            timesCalledMap.put(method, iTimesCalled);
            LinkedList<IModelMethod> destMethodsList = graph.get(method);
            if (destMethodsList == null) {
                graph.put(method, new LinkedList<IModelMethod>()); //every analysed method gets an entry
            }
        }
            
        LinkedList<IModelMethod> queue = new LinkedList<IModelMethod>();
        
        //  find elements with 0 incoming edges
        for (Iterator<java.util.Map.Entry<IModelMethod, Integer>> iter = timesCalledMap.entrySet().iterator();
            iter.hasNext();) {
            java.util.Map.Entry<IModelMethod, Integer> timesCalledEntry = iter.next();
            // Seeds are methods with no calls from other methods that the subclass wants checked.
            if (ZERO.equals(timesCalledEntry.getValue()) &&
                shouldMethodBeChecked(timesCalledEntry.getKey())) {
                queue.add(timesCalledEntry.getKey());
                tempMapUnreachableMethods.add(timesCalledEntry.getKey());
            }
        }
        
        Integer timesCalled;
        List<IModelMethod> callsDestinations;
        // remove elements successively              
        while (!queue.isEmpty()) {            
            IModelMethod method = queue.removeFirst();                
            callsDestinations = graph.get(method);          
            for (Iterator<IModelMethod> destIter = callsDestinations.iterator(); destIter.hasNext(); ) {
                IModelMethod callDestination = destIter.next(); 
                timesCalled = timesCalledMap.get(callDestination);
                timesCalledMap.put(callDestination, --timesCalled);
                // A callee is queued only when its last remaining caller has been removed.
                if (ZERO.equals(timesCalled) && shouldMethodBeChecked(callDestination)) {
                    queue.add(callDestination);
                    tempMapUnreachableMethods.add(callDestination);
                }
            }            
        }    
        _unreachableMethods = tempMapUnreachableMethods;
    }

    /**
     * True when the method has no callers at all or every caller is the method itself; callers [m,
     * m] give true, and [m, n] give false.
     */
    private static boolean areAllCallsLoops(IMethodCallGraph methodCallGraph, IModelMethod cfgMethod) {
        //check if all method calls are loops
        IModelMethod[] callingMethods = methodCallGraph.getMethodsCallingMethod(cfgMethod);
        for (IModelMethod callingMethod : callingMethods) {
            if (!cfgMethod.equals(callingMethod)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Compact counterpart: compares the unique id of each incoming call's CFG method with the
     * method's unique key, so an empty call list also yields true.
     */
    private static boolean areAllCallsLoopsCompact(CompactMethodCallGraph methodCallGraph, IModelMethod cfgMethod) {
        //check if all method calls are loops
        List<ICompactMethodCall> cfgMethodCalls = methodCallGraph.getMethodCallsToMethodFromIdentifier(cfgMethod.getIdentifier());        
        for (ICompactMethodCall methodCall : cfgMethodCalls) {
            ICompactCfg compactCfg = methodCall.getCompactCfg();
            if (!compactCfg.getMethodUniqueId().equals(cfgMethod.getUniqueKey())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every element goes to the matcher; the filtering happens in preSimulation.
     */
    @Override
    public boolean canBeSuspiciousPointImpl(IPathElement element) {
        return true;
    }
    
    /**
     * Only elements that pass isMethodLeader, and whose method the subclass accepts, can produce a
     * violation.
     */
    private boolean canBeViolationPoint(IPathElement element) {
        IControlFlowElement cfgElement = element.getCfgElement();
        if (!UControlFlowElement.isMethodLeader(cfgElement)) {
            return false;
        }
        IModelMethod cfgMethod = cfgElement.getCfg().getMethod();
        return shouldMethodBeChecked(cfgMethod);
    }
    
    /**
     * Runs before each element is simulated and never stops the path, because every branch of
     * preSimulation returns true.
     */
    private class UnreachableMethodSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher {

        protected UnreachableMethodSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }
        
        @Override
        public boolean preSimulation(IPathElement element) {
            IControlFlowElement cfgElement = element.getCfgElement();        
            // Additionally used methods are reported for every element before any filtering, so
            // the data collector can later drop violations for those methods.
            IModelMethod[] additionalUsedMethods = cfgElement.getAdditionalUsedMethods();
            if (!UArrays.isEmpty(additionalUsedMethods)) {
                for (IModelMethod method : additionalUsedMethods) {
                    getListener().ruleEnforcerDataFound(getDescriptor().getRuleDescription().getRuleId(), method);
                }
            }
            
            if (!canBeViolationPoint(element)) {
                return true;
            }
            
            IMethodCallGraph methodCallGraph = getPathBuildingEnvironment().getMethodCallGraph();
            
            IModelMethod cfgMethod = cfgElement.getCfg().getMethod();            
            boolean bViolate;
            // The direct check needs no cache; only methods that still have outside callers go on
            // to the transitive check.
            if (methodCallGraph instanceof CompactMethodCallGraph) {
                bViolate = areAllCallsLoopsCompact((CompactMethodCallGraph) methodCallGraph, cfgMethod);
            } else {
                bViolate = areAllCallsLoops(methodCallGraph, cfgMethod);
            }
            if (bViolate) {
                storeViolation(cfgMethod);
                return true;
            }
            
            if (!_bTransitive) {
                return true;
            }
            
            if (methodCallGraph instanceof CompactMethodCallGraph) {
                // Built on first need and then reused; the compact and model sets are filled
                // independently of each other.
                if (_unreachableMethodsIdentifiers == null) {
                    preprocessUnreachableMethodsUsingCompactData();
                }        
                if (_unreachableMethodsIdentifiers.contains(cfgMethod.getIdentifier())) {
                    storeViolation(cfgMethod);
                    return true;
                }
            } else {
                if (_unreachableMethods == null) {
                    preprocessUnreachableMethods();
                }        
                if (_unreachableMethods.contains(cfgMethod)) {
                    storeViolation(cfgMethod);
                    return true;
                }
            }
            return true;
        }

        /**
         * Builds a violation over the current simulated path, with the first error message pattern
         * formatted with the method's toString. It goes to the listener only if it converts to a
         * non-null FAViolation, and it stays a candidate until UnreachableMethodRuleEnforcerData
         * filters it.
         */
        private void storeViolation(IModelMethod cfgMethod) {
            FinishedFlowPath path = new FinishedFlowPath(getState().getPath());
            Violation violation = new Violation(path, path.getFlowPath().getViolationBeginningPointer(),
                    UnreachableMethodRuleEnforcer.this,
                    UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                            new Object[] { cfgMethod.toString() }), 'P');
            FAViolation faViolation = UViolation.getFAViolation(violation);
            if (faViolation != null) {
                getListener().ruleEnforcerDataFound(getDescriptor().getRuleDescription().getRuleId(),
                        new ViolationData(cfgMethod, faViolation));
            }
        }

    }
    
    /**
     * Carries a method and its FAViolation from storeViolation through the listener to
     * UnreachableMethodRuleEnforcerData, which keys the possible violations by the method.
     */
    public static class ViolationData {
        private final IModelMethod _method;
        private final FAViolation _violation;
        
        public ViolationData(IModelMethod method, FAViolation violation) {
            _method = method;
            _violation = violation;
        }

        public IModelMethod getMethod() {
            return _method;
        }

        public FAViolation getViolation() {
            return _violation;
        }              
    }

}
