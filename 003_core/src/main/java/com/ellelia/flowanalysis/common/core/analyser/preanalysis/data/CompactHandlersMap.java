/*
 * Answers which method calls register handlers, from a map built during preanalysis. The map goes
 * from handler type to compact calls, each paired with the index of the parameter that holds the
 * handler's address. A compact call becomes a full IMethodCall by rebuilding the graph identifier
 * from its compact graph, fetching that graph from the repository and taking the element at the
 * call's index. Lookup by handler type returns all registrations of that type. Lookup by method
 * scans every registration and keeps those whose handler parameter is a member pointer to that
 * method, grouped by handler type.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.language.IMemberPointerGeneralType;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CompactHandlersMap implements IHandlersMap {

   /**
    * Map: handler type (e.g. system callback) -> Map: method call which registers handler,index of parameter being an
    * address of function
    */
   private final Map<String, Map<ICompactMethodCall, Integer>> _handlers;

   private final IAggregatedGraphsRepository _graphsRepository;

   public CompactHandlersMap(IAggregatedGraphsRepository graphsRepository,
      Map<String, Map<ICompactMethodCall, Integer>> handlers) {
      _graphsRepository = graphsRepository;
      _handlers = handlers;
   }

   /**
    * Returns null and logs an error when the element at the stored index is not a method call;
    * callers skip such entries.
    */
   private IMethodCall getMethodCall(ICompactMethodCall compactMethodCall) {
      // Retrieve cfg and the element
      ICompactCfg compactCfg = compactMethodCall.getCompactCfg();
      ICfgIdentifier cfgIdentifier = DefaultCfgIdentifierFactory.INSTANCE.create(compactCfg.getMethodIdentifier(),
         compactCfg.getVersion(), compactCfg.getNoOfElements());
      IControlFlowElement cfe = _graphsRepository.retrieve(cfgIdentifier).getCfe(compactMethodCall.getIndex());
      if (cfe instanceof IMethodCall) {
         return (IMethodCall) cfe;
      } else {
         Logger.INSTANCE.error("Retrieved element which is not method call! - method identifier "
            + compactCfg.getMethodIdentifier());
         return null;
      }
   }

   @Override
   public Set<IMethodCall> getHandlerRegistrations(String sHandlerType) {
      // An unknown handler type yields null, not an empty set, so callers must check for it.
      Map<ICompactMethodCall, Integer> callsMap = _handlers.get(sHandlerType);
      if (callsMap == null) {
         return null;
      }

      Set<ICompactMethodCall> calls = callsMap.keySet();
      // Keeps the order of the stored calls and drops any call equal to one already added.
      Set<IMethodCall> result = new LinkedHashSet<IMethodCall>();

      for (ICompactMethodCall compactMethodCall : calls) {
         IMethodCall call = getMethodCall(compactMethodCall);
         if (call != null) {
            result.add(call);
         }
      }
      return result;
   }

   @Override
   public Map<String, Set<IMethodCall>> getHandlerRegistrations(IModelMethod method) {
      Map<String, Set<IMethodCall>> result = new LinkedHashMap<String, Set<IMethodCall>>();
      for (Map.Entry<String, Map<ICompactMethodCall, Integer>> entry : _handlers.entrySet()) {
         for (ICompactMethodCall compactMethodCall : entry.getValue().keySet()) {
            IMethodCall call = getMethodCall(compactMethodCall);
            if (call == null) {
               continue;
            }
            ISimpleExpression[] aParameters = call.getParameters();
            int handlerParameterIndex = entry.getValue().get(compactMethodCall);
            // A parameter without a type cannot carry a member pointer, so it is skipped.
            if (!(aParameters[handlerParameterIndex] instanceof ITyped)) {
               continue;
            }

            // Takes the element type of the parameter's type; only member pointer types are
            // compared with the method, by equality.
            IModelGeneralType type = ((ITyped) aParameters[handlerParameterIndex]).getType().getElementType();
            if (type instanceof IMemberPointerGeneralType) {
               if (method.equals(((IMemberPointerGeneralType) type).getPointedMember())) {
                  Set<IMethodCall> value = result.get(entry.getKey());
                  // Sets are created on the first match, so a handler type appears in the result
                  // only if the method is registered for it at least once.
                  if (value == null) {
                     value = new LinkedHashSet<IMethodCall>();
                     result.put(entry.getKey(), value);
                  }
                  value.add(call);
               }
            }
         }
      }
      return result;
   }

   @Override
   public Set<IMethodCall> getHandlerRegistrations(IModelMethod method, String sHandlerType) {
      // Reuses the full scan over all types and then picks one; a type with no registration for
      // this method gives null.
      Map<String, Set<IMethodCall>> registrations = getHandlerRegistrations(method);
      return registrations == null ? null : registrations.get(sHandlerType);
   }

}
