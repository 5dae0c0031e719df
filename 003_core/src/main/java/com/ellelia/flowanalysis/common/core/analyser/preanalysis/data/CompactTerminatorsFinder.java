/*
 * Finds methods that cannot return normally (indirect terminators) and methods that call
 * terminators but still have a path to the exit (possible terminators). analyzeGraph is called
 * once per CFG. It first checks the method itself, which registers methods carrying the no-return
 * flag. Then, if any call in the CFG targets a terminator, it runs a breadth-first walk from the
 * entry node that stops at terminator calls. Each newly found indirect terminator is also queued
 * in _lastFoundIndirectTerminators, and postInitialize re-analyzes the callers of queued methods
 * until a round finds nothing new. getResult and dumpPreanalysisData then read the collected sets.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.containers.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * This class allows to find methods that always terminate execution of source code.
 * Methods that call a terminator on every path become indirect terminators, other callers
 * of terminators are collected as possible terminators. During post-initialization phase,
 * callers of newly found indirect terminators are analyzed again.
 */
public class CompactTerminatorsFinder implements ICompactPreanalysisBuilder {

    /**
     * Method identifiers proven never to return normally; additions are only made here, never
     * removals.
     */
    private final Set<String> _foundIndirectTerminators = new LinkedHashSet<>();
    /**
     * Identifiers of methods that call a terminator but can still reach the exit; an entry is
     * removed when the method is later promoted to indirect terminator.
     */
    private final Set<String> _possibleTerminators = new LinkedHashSet<>();

    /**
     * Work list for postInitialize; it is replaced with a fresh set at each round, so it cannot be
     * final.
     */
    private Set<String> _lastFoundIndirectTerminators = new LinkedHashSet<>();
    private final AbstractMethodMatcher<IModelDescriptor> _baseTerminatorsMatcher;
    /**
     * First unique ID seen for each identifier; dumpPreanalysisData uses it to turn identifiers
     * back into model atoms.
     */
    private final Map<String, String> _methodIdentifierToIdMapTerminators = new LinkedHashMap<>();
    private final Map<String, String> _methodIdentifierToIdMapPossible = new LinkedHashMap<>();

    /**
     * Read once from global properties; when set, NO_RETURN flags on calls and methods count as
     * terminators.
     */
    private final boolean _areNoReturnTerminators;

    public CompactTerminatorsFinder(AbstractMethodMatcher<IModelDescriptor> baseTerminatorsMatcher) {
        _areNoReturnTerminators = FAGlobalProperties.INSTANCE.shouldConsiderNoreturnFunctionTerminators();
        _baseTerminatorsMatcher = baseTerminatorsMatcher;
    }

    /**
     * Return {@link ITerminatorsMap} that is based on collected results.
     */
    public ITerminatorsMap getResult() {
        // The live sets are handed over by reference, so the map reflects anything added to them
        // after this call.
        return new CompactTerminatorsMap(_baseTerminatorsMatcher, _foundIndirectTerminators, _possibleTerminators);
    }

    /**
     * Check terminator call.
     * @param compactMethodCall method call
     * @return <code>true</code> if called method is terminator, <code>false</code> otherwise
     */
    private boolean isTerminatorCall(ICompactMethodCall compactMethodCall) {
        // The call's target is resolved through the cache; its own terminator status is checked
        // before the call-site flag.
        final ICompactMethod compactMethod = CompactLanguageElementsCache.INSTANCE.getMethod(compactMethodCall.getTargetSourceMethodUniqueId());
        if (isTerminator(compactMethod.getId(), compactMethod.getIdentifier())) {
            return true;
        }
        // no-return flag of the call
        if (_areNoReturnTerminators && (compactMethodCall.getFlags() & UCfeFlags.NO_RETURN) > 0L) {
            return true;
        }
        return false;
    }

    /**
     * Check terminator.
     * @param sMethodUniqueId method unique ID
     * @param sMethodIdentifier method identifier
     * @return <code>true</code> if called method is terminator, <code>false</code> otherwise
     */
    private boolean isTerminator(String sMethodUniqueId, String sMethodIdentifier) {
        // Fast path for methods already proven; it also avoids building a matcher model.
        if (_foundIndirectTerminators.contains(sMethodIdentifier)) {
            return true;
        }
        final ICompactMethod compactMethod = CompactLanguageElementsCache.INSTANCE.getMethod(sMethodUniqueId);
        final CompactMatcherModelMethod compactMatcherModelMethod = new CompactMatcherModelMethod(compactMethod);
        if (_baseTerminatorsMatcher.match(compactMatcherModelMethod)) {
            return true;
        }
        // no-return flag of the method
        if (_areNoReturnTerminators && (compactMethod.getFlags() & UFlags.L_FLAG_NO_RETURN) > 0L) {
            _foundIndirectTerminators.add(sMethodIdentifier);
            if (!_methodIdentifierToIdMapTerminators.containsKey(sMethodIdentifier)) {
                _methodIdentifierToIdMapTerminators.put(sMethodIdentifier, sMethodUniqueId);
            }
            _lastFoundIndirectTerminators.add(sMethodIdentifier);
            _methodIdentifierToIdMapPossible.remove(sMethodIdentifier);
            return true;
        }
        return false;
    }

    private void analyzeTerminatorCaller(final ICompactCfg compactCfg) {
        final String sMethodIdentifier = compactCfg.getMethodIdentifier();
        // An already proven method is neither walked again nor queued twice.
        if (_foundIndirectTerminators.contains(sMethodIdentifier)) {
            return;
        }
        if (isIndirectTerminator(compactCfg)) {
            _foundIndirectTerminators.add(sMethodIdentifier);
            if (!_methodIdentifierToIdMapTerminators.containsKey(compactCfg.getMethodIdentifier())) {
                _methodIdentifierToIdMapTerminators.put(compactCfg.getMethodIdentifier(), compactCfg.getMethodUniqueId());
            }
            // Queued so that the callers of this method are re-examined in the next postInitialize
            // round.
            _lastFoundIndirectTerminators.add(sMethodIdentifier);
            _possibleTerminators.remove(sMethodIdentifier);
            _methodIdentifierToIdMapPossible.remove(compactCfg.getMethodIdentifier());
        } else {
            // A method that still reaches the exit stays possible; a later re-analysis in
            // postInitialize can promote it.
            _possibleTerminators.add(sMethodIdentifier);
            if (!_methodIdentifierToIdMapPossible.containsKey(compactCfg.getMethodIdentifier())) {
                _methodIdentifierToIdMapPossible.put(compactCfg.getMethodIdentifier(), compactCfg.getMethodUniqueId());
            }
        }
    }

    /**
     * Walks the graph from the entry (-1); the method is an indirect terminator
     * if the exit (-2) cannot be reached without passing a terminator call.
     */
    private boolean isIndirectTerminator(final ICompactCfg compactCfg) {
        // Lets the walk tell which node indices are method calls, so it can check whether a node
        // terminates.
        final Map<Integer, ICompactMethodCall> indexesToMethodCalls = new HashMap<Integer, ICompactMethodCall>();
        final Queue<Integer> indexes = new LinkedList<Integer>();
        final Set<Integer> addedElements = new HashSet<Integer>();
        // Index -1 is the entry and -2 the exit; the walk starts from the entry.
        indexes.add(-1);
        addedElements.add(-1);
        for (final ICompactMethodCall compactMethodCall : compactCfg.getMethodCalls()) {
            indexesToMethodCalls.put(compactMethodCall.getIndex(), compactMethodCall);
        }
        while (indexes.size() > 0) {
            final Integer index = indexes.poll();
            // Every edge is scanned for each polled node, so the cost grows as nodes × edges.
            for (final Pair<Integer, Integer> edge : compactCfg.getEdges()) {
                if (edge.getFirst().equals(index)) {
                    final Integer nextIndex = edge.getSecond();
                    // Reaching the exit by a path without terminator calls disproves the method at
                    // once. Example: with edges -1→0, -1→1, 1→-2 and only node 0 a terminator
                    // call, node 1 is enqueued and its edge to -2 returns false.
                    if (nextIndex.intValue() == -2) {
                        return false;
                    }
                    // Each node is visited at most once; terminator-call nodes are marked but not
                    // expanded, so paths end there. Example: with edges -1→0, 0→-2 and node 0 a
                    // terminator call, the queue empties and the result is true.
                    if (addedElements.add(nextIndex)) {
                        if (!isTerminatorCall(indexesToMethodCalls.get(nextIndex))) {
                            indexes.add(nextIndex);
                        }
                    }
                }
            }
        }
        // Also true when the entry has no outgoing edges at all.
        return true;
    }

    /**
     * @see ICompactPreanalysisBuilder#analyzeGraph(ICompactCfg)
     */
    @Override
    public void analyzeGraph(ICompactCfg compactCfg) {
        // The result is ignored; the call only matters for registering a no-return method as a
        // terminator.
        isTerminator(compactCfg.getMethodUniqueId(), compactCfg.getMethodIdentifier());

        // CFGs with no terminator call are skipped now, but postInitialize reaches them if a
        // callee is later proven.
        if (containsTerminatorCall(compactCfg)) {
            analyzeTerminatorCaller(compactCfg);
        }
    }

    private boolean containsTerminatorCall(final ICompactCfg compactCfg) {
        for (final ICompactMethodCall compactMethodCall : compactCfg.getMethodCalls()) {
            if (isTerminatorCall(compactMethodCall)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see ICompactPreanalysisBuilder#postInitialize(IMethodCallGraph, IProgressMonitor)
     */
    @Override
    public void postInitialize(final IMethodCallGraph callGraph, final IProgressMonitor progress) {
        // Fixed-point loop: each round handles the terminators found in the previous round, which
        // may find new ones.
        while (_lastFoundIndirectTerminators.size() > 0) {
            final Set<String> lastFoundIndirectTerminators = _lastFoundIndirectTerminators;
            // The set is swapped before iterating, so additions made during this round go to the
            // next round and the set being iterated is not modified.
            _lastFoundIndirectTerminators = new LinkedHashSet<String>();
            final Set<ICompactCfg> analyzedCallers = new LinkedHashSet<ICompactCfg>();
            for (final String sMethodIdentifier : lastFoundIndirectTerminators) {
                for (final ICompactMethodCall caller :
                        ((CompactMethodCallGraph)callGraph).getMethodCallsToMethodFromIdentifier(sMethodIdentifier)) {
                    final ICompactCfg callerCfg = caller.getCompactCfg();
                    // A caller that calls several new terminators is analyzed only once per round.
                    if (analyzedCallers.add(callerCfg)) {
                        analyzeTerminatorCaller(callerCfg);
                    }
                }
            }
        }
    }

    @Override
    public void dumpPreanalysisData(final PreanalysisDumper dumper) {
        dumper.startDumpingAnalyser("TerminatorsFinder_results");
        // Plain hash sets are enough here because the dumper sorts each collection before writing
        // it.
        final Set<IModelAtom> foundIndirectTerminators = new HashSet<IModelAtom>();
        for (final String sMethodIdentifier : _foundIndirectTerminators) {
            // Identifiers are mapped back to the first unique ID recorded for them.
            final String sMethodUniqueId = _methodIdentifierToIdMapTerminators.get(sMethodIdentifier);
            foundIndirectTerminators.add(ULanguageRepository.retrieveOrRead(sMethodUniqueId));
        }
        dumper.sortAndDumpCollection(foundIndirectTerminators, "Indirect_terminators_set");
        final Set<IModelAtom> possibleTerminators = new HashSet<IModelAtom>();
        for (final String sMethodIdentifier : _possibleTerminators) {
            final String sMethodUniqueId = _methodIdentifierToIdMapPossible.get(sMethodIdentifier);
            possibleTerminators.add(ULanguageRepository.retrieveOrRead(sMethodUniqueId));
        }
        dumper.sortAndDumpCollection(possibleTerminators, "Possible_terminators_set");
        dumper.endDumpingAnalyser();
    }
}
