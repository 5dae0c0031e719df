/*
 * Gathers global-variable data across all methods during preanalysis, in three stages.
 * analyzeGraph runs once for each compact graph and records that method's used global ids, the
 * first graph seen for each id, and the constant values its definitions assign. postInitialize
 * needs the call graph: it copies each method's own globals into its callers and their callers,
 * two levels up, then publishes each method's non-empty union into the multimap. getResult wraps
 * the shared maps in a CompactGlobalsMap once and registers it with Environment;
 * dumpPreanalysisData writes both maps out, resolved to model objects.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactConstantVariable;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IGlobalsMap;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.Messages;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map containing information about globals variables used in each method. The information is computed in the preanalysis
 * step.
 * 
 */
public class CompactGlobalsMapBuilder implements ICompactPreanalysisBuilder {

   /**
    * Global unique key to its constant value; a later graph defining the same key overwrites the
    * earlier value.
    */
   private final Map<String, Constant> _globalsValuesMap;

   private final Map<String, Builder> _buildersMap;

   private final MultiMap<String, String> _globalsMap;

   private final Map<String, ICfgIdentifier> _globalsToCfgIdentifier;

   private final IAggregatedGraphsRepository _graphsRepository;

   /**
    * Method identifier to method unique id, keeping the first id seen; read only when dumping.
    */
   private final Map<String, String> _methodIdentifierToIdMap;

   /**
    * Created lazily by getResult and reused afterwards.
    */
   private CompactGlobalsMap _result;

   public CompactGlobalsMapBuilder(IAggregatedGraphsRepository graphsRepository) {
      _globalsValuesMap = new LinkedHashMap<String, Constant>();
      _buildersMap = new LinkedHashMap<String, Builder>();
      _globalsMap = new MultiMap<String, String>();
      _globalsToCfgIdentifier = new HashMap<String, ICfgIdentifier>();
      _graphsRepository = graphsRepository;
      _methodIdentifierToIdMap = new LinkedHashMap<String, String>();
      _result = null;
   }

   @Override
   public void analyzeGraph(ICompactCfg compactCfg) {
      if (!_methodIdentifierToIdMap.containsKey(compactCfg.getMethodIdentifier())) {
         _methodIdentifierToIdMap.put(compactCfg.getMethodIdentifier(), compactCfg.getMethodUniqueId());
      }
      // Built from the method identifier, version and element count, the same triple
      // CompactHandlersMap uses to fetch graphs from the repository.
      ICfgIdentifier identifier = DefaultCfgIdentifierFactory.INSTANCE.create(compactCfg.getMethodIdentifier(),
         compactCfg.getVersion(), compactCfg.getNoOfElements());

      // At first iteration all globals are put in _globalsSet. _globalsSet might be passed further to other methods,
      // i.e. method calls.
      Builder builder = new Builder();
      for (String sGlobalId : compactCfg.getUsedGlobalsIds()) {
         builder._globalsSet.add(sGlobalId);
         // Associates global id with cfg identifier.
         if (_globalsToCfgIdentifier.get(sGlobalId) == null) {
            _globalsToCfgIdentifier.put(sGlobalId, identifier);
         }
      }

      for (ICompactConstantVariable compactConstVariable : compactCfg.getDefinedConstVariables()) {
         _globalsValuesMap.put(compactConstVariable.getId(), compactConstVariable.getValue());
      }

      // A second graph with the same method identifier replaces the earlier builder, so that
      // graph's globals are not propagated.
      _buildersMap.put(compactCfg.getMethodIdentifier(), builder);
   }

   /**
    * Propagate used globals from callee to all callers.
    * 
    * @param sMethodIdentifier
    *            - identifier of current method
    * @param builder
    *            - Builder containining used globals (callee method)
    * @param methodCallGraph
    * @param depth
    *            - number of transitive levels
    */
   private void dfs(String sMethodIdentifier, Builder builder, CompactMethodCallGraph methodCallGraph, int depth) {

      // Callers are gathered into a set, so a method that calls this one several times is handled
      // once.
      Set<String> callers = new HashSet<String>();
      for (ICompactMethodCall call : methodCallGraph.getMethodCallsToMethodFromIdentifier(sMethodIdentifier)) {
         callers.add(call.getCompactCfg().getMethodIdentifier());
      }

      for (String caller : callers) {
         Builder callerBuilder = _buildersMap.get(caller);
         // A caller without an analysed graph has no builder and is skipped, but the walk still
         // continues through it.
         if (callerBuilder != null) {
            callerBuilder._globalsInCalledMethods.addAll(builder._globalsSet);
         }

         // The recursion keeps passing the original callee builder, so only that callee's own
         // globals travel upward. They land in callers' _globalsInCalledMethods rather than
         // _globalsSet, so one propagation does not feed another. With depth 2, where A calls B
         // and B calls C, C's globals reach B and then A and stop there; the depth bound also ends
         // the recursion on call cycles.
         if (depth - 1 > 0) {
            dfs(caller, builder, methodCallGraph, depth - 1);
         }
      }
   }

   @Override
   public void postInitialize(IMethodCallGraph callGraph, IProgressMonitor progress) {
      // One tick per builder, including builders that have no globals to propagate.
      progress.startTask(Messages.GlobalsBuilder_TASK, _buildersMap.size());
      for (Map.Entry<String, Builder> entry : _buildersMap.entrySet()) {
         Builder builder = entry.getValue();
         if (builder._globalsSet.size() > 0) {
            // Depth 2 limits propagation to direct callers and their callers; the cast requires
            // the call graph to be a CompactMethodCallGraph.
            dfs(entry.getKey(), builder, (CompactMethodCallGraph) callGraph, 2);
         }
         progress.tick();
      }

      // Merging runs only after all propagation, so _globalsSet still held each method's own
      // globals during the walk above.
      for (Map.Entry<String, Builder> entry : _buildersMap.entrySet()) {
         Builder builder = entry.getValue();
         builder._globalsSet.addAll(builder._globalsInCalledMethods);
         if (builder._globalsSet.size() > 0) {
            // A method whose union is empty gets no entry, which CompactGlobalsMap answers with an
            // empty array.
            _globalsMap.put(entry.getKey(), builder._globalsSet);
         }
      }

      progress.endTask();
   }

   static class Builder {

      /**
       * Set of globals used in a given method.
       */
      private final Set<String> _globalsSet = new LinkedHashSet<String>();

      /**
       * Set of globals used in methods called from a given method.
       */
      private final Set<String> _globalsInCalledMethods = new LinkedHashSet<String>();
   }

   public IGlobalsMap getResult() {
      if (_result == null) {
         _result = new CompactGlobalsMap(_graphsRepository, _globalsMap, _globalsValuesMap, _globalsToCfgIdentifier);
         // Registration happens once, together with the first creation.
         Environment.setGlobalsMap(_result);
      }

      return _result;
   }

   @Override
   public void dumpPreanalysisData(PreanalysisDumper dumper) {

      dumper.startDumpingAnalyser("GlobalsMapBuilder_results");

      CompactGlobalsMap result = (CompactGlobalsMap) getResult();

      // Dump globals map
      Map<IModelAtom, GlobalVariable[]> globalsMap = new LinkedHashMap<IModelAtom, GlobalVariable[]>();

      for (Map.Entry<String, Set<String>> entry : _globalsMap.entrySet()) {
         String sIdentifier = entry.getKey();
         // The unique id is needed to load the model atom that keys the dumped map.
         String sMethodUniqueId = _methodIdentifierToIdMap.get(entry.getKey());
         IModelAtom method = ULanguageRepository.retrieveOrRead(sMethodUniqueId);

         Set<String> globalVariableIds = _globalsMap.get(sIdentifier);
         GlobalVariable[] aGlobalVariables = new GlobalVariable[globalVariableIds.size()];
         int index = 0;

         for (String sGlobalVariableId : globalVariableIds) {
            GlobalVariable globalVariable = result.getGlobalVariable(sGlobalVariableId);
            aGlobalVariables[index++] = globalVariable;
         }
         globalsMap.put(method, aGlobalVariables);
      }

      dumper.sortAndDumpMap(globalsMap, "Globals_map");

      // Dump globals values map
      Map<GlobalVariable, Constant> globalsValuesMap = new LinkedHashMap<GlobalVariable, Constant>();

      for (Map.Entry<String, Constant> entry : _globalsValuesMap.entrySet()) {

         String sGlobalVariableId = entry.getKey();
         // Each id is resolved through the result's graph scan and cache; an id that cannot be
         // resolved becomes a null key.
         GlobalVariable globalVariable = result.getGlobalVariable(sGlobalVariableId);

         globalsValuesMap.put(globalVariable, entry.getValue());
      }

      dumper.sortAndDumpMap(globalsValuesMap, "Globals_values_map");

      dumper.endDumpingAnalyser();
   }

}
