/*
 * Answers, after preanalysis, which global variables each method accesses and which constant
 * values globals hold, using string-keyed maps supplied by its builder. Method identifiers map to
 * sets of global unique keys. Each key is turned back into a GlobalVariable by loading the graph
 * recorded for that key from the repository and scanning it with a visitor. Found objects are
 * cached so that later lookups skip the scan. Constant values are looked up directly by the
 * variable's unique key.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IGlobalsMap;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompactGlobalsMap implements IGlobalsMap {

   /**
    * Method identifier to the unique keys of the globals it uses, including those the builder
    * propagated from called methods.
    */
   private final MultiMap<String, String> _globalsMap;

   private final Map<String, Constant> _globalsValuesMap;

   /**
    * Global unique key to the identifier of a graph that mentions it; used only to locate the
    * variable object, not its value.
    */
   private final Map<String, ICfgIdentifier> _globalsToCfgIdentifier;

   /**
    * Starts empty and is filled lazily by lookups.
    */
   private final Map<String, GlobalVariable> _globalVariableCache;

   private final IAggregatedGraphsRepository _graphsRepository;

   public CompactGlobalsMap(IAggregatedGraphsRepository graphsRepository, MultiMap<String, String> globalsMap,
      Map<String, Constant> globalsValuesMap, Map<String, ICfgIdentifier> globalsToCfgIdentifier) {
      _graphsRepository = graphsRepository;
      _globalsMap = globalsMap;
      _globalsValuesMap = globalsValuesMap;
      _globalsToCfgIdentifier = globalsToCfgIdentifier;
      _globalVariableCache = new HashMap<String, GlobalVariable>();
   }

   /**
    * Keeps the last GlobalVariable whose unique key equals the searched id; stays null until a
    * match is seen.
    */
   static class GlobalVariableSearcher implements ILValueVisitor {
      private final String _sGlobalVariableId;

      private GlobalVariable _result;

      private GlobalVariableSearcher(String sGlobalVariableId) {
         _sGlobalVariableId = sGlobalVariableId;
         _result = null;
      }

      @Override
      public void visit(ILValue value) {
         if (value instanceof GlobalVariable) {
            if (_sGlobalVariableId.equals(((GlobalVariable) value).getUniqueKey())) {
               _result = (GlobalVariable) value;
            }
         }
      }

   }

   /**
    * Returns null when no graph is recorded for the key or the repository has none for that
    * identifier. Otherwise elements are scanned in graph order, checking accessed values and, for
    * definitions, defined variables. The scan stops after the first element that holds a match,
    * and returns that element's last match.
    */
   private GlobalVariable retrieveGlobalVariable(String sGlobalVariableId, ICfgIdentifier cfgIdentifier) {
      if (cfgIdentifier == null) {
         return null;
      }
      final GlobalVariableSearcher searcher = new GlobalVariableSearcher(sGlobalVariableId);
      IMethodCfg cfg = _graphsRepository.retrieve(cfgIdentifier);
      if (cfg == null) {
         Logger.INSTANCE.warn("Could not get cfg for id: " + cfgIdentifier);
         return null;
      }
      for (IControlFlowElement cfe : cfg) {

         // Search for the global variable in the CfE.
         for (ISimpleExpression expression : cfe.getAccessedValues()) {
            expression.visitAllLValues(searcher);
         }
         // Search for the global variable in the CfE, if it is a definition.
         if (cfe instanceof IDefinition) {
            for (ILValue definedVariable : ((IDefinition) cfe).getDefinedVariables()) {
               definedVariable.visitAllLValues(searcher);
            }
         }

         if (searcher._result != null) {
            _globalVariableCache.put(sGlobalVariableId, searcher._result);
            return searcher._result;
         }
      }

      return null;
   }

   public GlobalVariable getGlobalVariable(String sGlobalVariableId) {
      GlobalVariable result = _globalVariableCache.get(sGlobalVariableId);

      if (result == null) {
         // On a cache miss the key's graph is scanned; a key with no graph entry passes a null
         // identifier and yields null.
         result = retrieveGlobalVariable(sGlobalVariableId, _globalsToCfgIdentifier.get(sGlobalVariableId));
         _globalVariableCache.put(sGlobalVariableId, result);
      }

      return result;

   }

   @Override
   public GlobalVariable[] getAccessedGlobals(IModelMethod method) {
      // Looked up by the method's identifier string, the same key the builder used for its
      // per-method sets.
      Set<String> globalVariableIds = _globalsMap.get(method.getIdentifier());

      if (globalVariableIds == null) {
         return GlobalVariable.EMPTY;
      }

      List<GlobalVariable> result = new ArrayList<GlobalVariable>();

      for (String sGlobalVariableId : globalVariableIds) {
         GlobalVariable globalVariable = getGlobalVariable(sGlobalVariableId);
         // Ids that cannot be resolved are logged and skipped, so the array may be shorter than
         // the id set.
         if (globalVariable == null) {
            Logger.INSTANCE.error("Global variable could not be found in method " + method.getName());
            continue;
         }

         result.add(globalVariable);
      }

      return result.toArray(new GlobalVariable[result.size()]);
   }

   @Override
   public Value getGlobalValue(GlobalVariable globalVariable) {
      // A global with no recorded constant yields null.
      return _globalsValuesMap.get(globalVariable.getUniqueKey());
   }

}
