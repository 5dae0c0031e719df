/*
 * Answers which control-flow elements generate a given thrown type, either anywhere in a method or
 * inside a particular exception block, using two maps filled in advance by
 * CompactInMemoryExceptionsFinderBuilder. Both maps are keyed by a pair of strings whose second
 * part is the thrown type's unique key and hold compact elements, which are turned into full
 * elements on each query by fetching the owning CFG from the graphs repository. The remaining
 * thrown-type maps are passed unchanged to CompactExceptionsFinder. Both queries are synchronized
 * on the finder instance.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IThrownTypesProvider;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Compact model implementation of {@link com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder}
 */
@SuppressWarnings({ "nls" })
public class CompactInMemoryExceptionsFinder extends CompactExceptionsFinder
{

   // Key is (method identifier, thrown type key); values are compact throwing elements, which may
   // belong to different compact graphs.
   private final MultiMap<Pair<String, String>, ICompactControlFlowElement> _methodTypeToGeneratorsMap;
   // Key is (block unique id from CompactExceptionsFinderBuilder.getBlockUniqueId, thrown type
   // key); values are elements that throw into that block.
   private final MultiMap<Pair<String, String>, ICompactControlFlowElement> _exceptionBlockTypeToGeneratorsMap;

   public CompactInMemoryExceptionsFinder(IAggregatedGraphsRepository graphsRepository,
      IThrownTypesProvider throwsProvider, MultiMap<String, String> methodToThrownTypesMap,
      MultiMap<Pair<String, Integer>, String> methodCallToPossibleThrownTypeMap,
      MultiMap<String, String> blockToThrownTypesMap,
      MultiMap<Pair<String, String>, ICompactControlFlowElement> methodTypeToGeneratorsMap,
      MultiMap<Pair<String, String>, ICompactControlFlowElement> exceptionBlockTypeToGeneratorsMap) {
      super(graphsRepository, throwsProvider, methodToThrownTypesMap, methodCallToPossibleThrownTypeMap,
         blockToThrownTypesMap);
      _methodTypeToGeneratorsMap = methodTypeToGeneratorsMap;
      _exceptionBlockTypeToGeneratorsMap = exceptionBlockTypeToGeneratorsMap;
   }

   @Override
   public synchronized IControlFlowElement[] getExceptionGenerators(IModelMethod method, IModelGeneralType thrownType) {
      // The lookup uses method.getIdentifier(), the same identifier string the builder passes to
      // addThrower.
      Set<ICompactControlFlowElement> elements = _methodTypeToGeneratorsMap
         .get(new Pair<String, String>(method.getIdentifier(), thrownType.getUniqueKey()));
      if(elements == null) {
         // An unknown (method, type) pair yields the shared empty array, not null.
         return UControlFlowElement.EMPTY;
      }

      List<IControlFlowElement> result = new ArrayList<>();
      for(ICompactControlFlowElement element : elements) {
         // Each element is resolved against its own compact graph, since generators recorded for
         // one method need not share a CFG.
         ICompactCfg compactCfg = element.getCompactCfg();
         ICfgIdentifier cfgIdentifier = DefaultCfgIdentifierFactory.INSTANCE.create(compactCfg.getMethodIdentifier(),
            compactCfg.getVersion(), compactCfg.getNoOfElements());
         IMethodCfg methodCfg = _graphsRepository.retrieve(cfgIdentifier);
         result.add(methodCfg.getCfe(element.getIndex()));
      }

      return result.toArray(new IControlFlowElement[result.size()]);
   }

   @Override
   public synchronized IControlFlowElement[] getExceptionGenerators(IExceptionBlock exceptionBlock,
      IModelGeneralType thrownType) {
      IMethodCfg cfg = exceptionBlock.getLeader().getCfg();
      // The block id is rebuilt from the full block and its CFG so the key matches the one the
      // builder formed from the compact block and the method's unique key.
      int exceptionBlockId = PreanalysisDataFactory.getExceptionBlockId(exceptionBlock, cfg);
      String sBlockUniqueId = CompactExceptionsFinderBuilder.getBlockUniqueId(cfg.getMethod().getUniqueKey(),
         exceptionBlockId);

      Set<ICompactControlFlowElement> elements = _exceptionBlockTypeToGeneratorsMap
         .get(new Pair<String, String>(sBlockUniqueId, thrownType.getUniqueKey()));
      if(elements == null) {
         return UControlFlowElement.EMPTY;
      }

      // All generators are resolved in the leader's CFG; the linked set drops elements that
      // resolve to the same full element while keeping first-seen order.
      Set<IControlFlowElement> result = new LinkedHashSet<>();
      for(ICompactControlFlowElement element : elements) {
         result.add(cfg.getCfe(element.getIndex()));
      }

      return result.toArray(new IControlFlowElement[result.size()]);
   }

}
