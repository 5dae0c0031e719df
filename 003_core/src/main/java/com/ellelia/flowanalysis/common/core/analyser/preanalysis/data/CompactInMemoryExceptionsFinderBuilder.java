/*
 * Extends the compact exceptions-finder builder so that, besides thrown-type sets, it keeps in
 * memory which control-flow elements generate each thrown type, per method and per exception
 * block. addThrower fills the per-method map, and scanAndRemoveCaughtTypes walks outward from the
 * block around a throwing element, recording the types and the generator for each block before
 * letting try blocks filter caught types. getResult hands both generator maps, together with the
 * inherited maps, to a CompactInMemoryExceptionsFinder, and dumpPreanalysisData writes them out
 * after the data dumped by the superclass.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.id.factory.DefaultCfgIdentifierFactory;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IThrownTypesProvider;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelAtom;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.xtest.common.containers.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("nls")
public class CompactInMemoryExceptionsFinderBuilder extends CompactExceptionsFinderBuilder
{

   /**
    * Filled only by addThrower; key is (method identifier, thrown type id) and values are the
    * throwing compact elements.
    */
   private final MultiMap<Pair<String, String>, ICompactControlFlowElement> _methodTypeToGeneratorsMap;
   /**
    * Filled only by scanAndRemoveCaughtTypes; key is (block unique id, thrown type id).
    */
   private final MultiMap<Pair<String, String>, ICompactControlFlowElement> _exceptionBlockTypeToGeneratorsMap;

   public CompactInMemoryExceptionsFinderBuilder(IAggregatedGraphsRepository graphsRepository,
      IThrownTypesProvider throwsProvider) {
      super(graphsRepository, throwsProvider);
      _methodTypeToGeneratorsMap = new MultiMap<>();
      _exceptionBlockTypeToGeneratorsMap = new MultiMap<>();
   }

   @Override
   protected void addThrower(String sMethodIdentifier, String sThrownTypeId, ICompactControlFlowElement thrower) {
      _methodTypeToGeneratorsMap.add(new Pair<String, String>(sMethodIdentifier, sThrownTypeId), thrower);
   }

   @Override
   protected void scanAndRemoveCaughtTypes(ICompactCfg compactCfg, ICompactExceptionBlock thrower,
      ICompactControlFlowElement throwElement, Set<String> thrownTypes) {
      // Ends the outward walk: a null block means the method's outermost level was passed, and an
      // empty set means every type has been caught further in.
      if((thrower == null) || (thrownTypes.size() == 0)) {
         return;
      }

      String sBlockUniqueId = getBlockUniqueId(compactCfg.getMethodUniqueId(), thrower.getId());
      // The walk continues even when the block's type set gains nothing, so that this throwElement
      // is still recorded as a generator for the block and every enclosing block.
      _blockToThrownTypesMap.addAll(sBlockUniqueId, thrownTypes);
      // Recording happens before removeCaughtTypes, so a try block is listed with types its own
      // handlers catch; if removeCaughtTypes drops A from {A, B}, the inner try keeps A and B and
      // its enclosing block receives only B.
      for(String sThrownType : thrownTypes) {
         _exceptionBlockTypeToGeneratorsMap.add(new Pair<String, String>(sBlockUniqueId, sThrownType), throwElement);
      }

      if(thrower.getBlockType() == ICompactExceptionBlock.BlockType.TRY_BLOCK) {
         // The same set object is handed on to the recursive call below, so enclosing blocks see
         // it as removeCaughtTypes left it.
         removeCaughtTypes(compactCfg, thrower, thrownTypes);
      }

      // The recursion goes one containing block per call, from innermost to outermost, until the
      // null or empty-set case above stops it.
      scanAndRemoveCaughtTypes(compactCfg,
         findExceptionBlock(compactCfg, thrower.getContainingBlockId()), throwElement, thrownTypes);
   }

   @Override
   public IExceptionsFinder getResult() {
      // Passes the inherited thrown-type maps and both generator maps to the finder, which queries
      // them without copying them here; call only after all graphs are analysed.
      return new CompactInMemoryExceptionsFinder(_graphsRepository, _throwsProvider, _methodToThrownTypesMap,
         _methodCallToPossibleThrownTypeMap, _blockToThrownTypesMap, _methodTypeToGeneratorsMap,
         _exceptionBlockTypeToGeneratorsMap);
   }

   @Override
   public void dumpPreanalysisData(PreanalysisDumper dumper) {
      // The superclass output comes first; endDumpingAnalyser is called only once both maps below
      // have been written.
      super.dumpPreanalysisData(dumper);
      
      Map<Pair<IExceptionBlock, IModelAtom>, IControlFlowElement[]> exceptionBlockTypeToGeneratorsMap = new LinkedHashMap<>();
      for(Map.Entry<Pair<String, String>, Set<ICompactControlFlowElement>> entry : _exceptionBlockTypeToGeneratorsMap
         .entrySet()) {
         // The block id in the key leads back to the compact block via the cache, then to its CFG
         // identifier, so the full exception block and all its generators are resolved in that one
         // CFG.
         ICompactExceptionBlock compactExceptionBlock = _exceptionBlockCache.get(entry.getKey().getFirst());
         ICfgIdentifier cfgIdentifier = _blockToCompactCfgIdentifier.get(compactExceptionBlock);
         IMethodCfg methodCfg = _graphsRepository.retrieve(cfgIdentifier);
         IExceptionBlock block = PreanalysisDataFactory.getExceptionBlock(compactExceptionBlock, methodCfg);
         // The second key part is a type id, turned into a language element so the dump shows the
         // type itself.
         IModelAtom type = ULanguageRepository.retrieveOrRead(entry.getKey().getSecond());
         List<IControlFlowElement> elements = new ArrayList<>();
         for(ICompactControlFlowElement element : entry.getValue()) {
            elements.add(methodCfg.getCfe(element.getIndex()));
         }
         exceptionBlockTypeToGeneratorsMap.put(new Pair<IExceptionBlock, IModelAtom>(block, type),
            elements.toArray(new IControlFlowElement[elements.size()]));
      }
      dumper.sortAndDumpMap(exceptionBlockTypeToGeneratorsMap, "Exception_blocks_generators_map");
      
      Map<Pair<IModelAtom, IModelAtom>, IControlFlowElement[]> methodTypeToGeneratorsMap = new HashMap<>();
      for(Map.Entry<Pair<String, String>, Set<ICompactControlFlowElement>> entry : _methodTypeToGeneratorsMap.entrySet()) {
         // The key holds a method identifier; the inherited map converts it to the unique id that
         // ULanguageRepository can read.
         String sMethodUniqueId = _methodIdentifierToIdMap.get(entry.getKey().getFirst());
         IModelAtom method = ULanguageRepository.retrieveOrRead(sMethodUniqueId);
         IModelAtom type = ULanguageRepository.retrieveOrRead(entry.getKey().getSecond());
         List<IControlFlowElement> elements = new ArrayList<>();
         for(ICompactControlFlowElement element : entry.getValue()) {
            // Unlike the block map, each generator here is resolved through its own compact graph,
            // because a method's generators can come from more than one CFG.
            ICompactCfg compactCfg = element.getCompactCfg();
            ICfgIdentifier cfgIdentifier = DefaultCfgIdentifierFactory.INSTANCE.create(compactCfg.getMethodIdentifier(),
               compactCfg.getVersion(), compactCfg.getNoOfElements());
            IMethodCfg methodCfg = _graphsRepository.retrieve(cfgIdentifier);
            elements.add(methodCfg.getCfe(element.getIndex()));
         }
         methodTypeToGeneratorsMap.put(new Pair<IModelAtom, IModelAtom>(method, type),
            elements.toArray(new IControlFlowElement[elements.size()]));
      }
      dumper.sortAndDumpMap(methodTypeToGeneratorsMap, "Method_type_to_generators_map");
      
      dumper.endDumpingAnalyser();
   }

}
