/*
 * Builds an exceptions finder that indexes exception generators in two ways: by method identifier
 * and thrown type id, and by exception block unique id and thrown type id. Each generator is
 * stored as a CompactCfeIdentifier rather than as the element itself. addThrower fills the method
 * index. scanAndRemoveCaughtTypes walks outward from a block through its containing blocks,
 * recording types and generators for each block and removing caught types at try blocks. getResult
 * hands these maps and the base-class maps to a CompactIndexedExceptionsFinder.
 * dumpPreanalysisData turns the compact keys and identifiers back into full CFG elements and model
 * atoms so they can be dumped.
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

/**
 * Exceptions finder builder for accessing exception generators from indexed structures.
 * 
 */
public class CompactIndexedExceptionsFinderBuilder extends CompactExceptionsFinderBuilder {

  /**
   * Each key pairs a method identifier with a thrown type id, and its values are identifiers of
   * the elements that generate that type.
   */
  private final MultiMap<Pair<String, String>, CompactCfeIdentifier> _methodTypeToGeneratorsMap =
      new MultiMap<>();
  /**
   * Each key pairs a block id built by getBlockUniqueId with a thrown type id.
   */
  private final MultiMap<Pair<String, String>, CompactCfeIdentifier> _exceptionBlockTypeToGeneratorsMap =
      new MultiMap<>();

  /**
   * Constructor.
   * 
   * @param graphsRepository Aggregated graphs repository.
   * @param throwsProvider Thrown types provider.
   */
  public CompactIndexedExceptionsFinderBuilder(IAggregatedGraphsRepository graphsRepository,
      IThrownTypesProvider throwsProvider) {

    super(graphsRepository, throwsProvider);
  }

  @Override
  protected void addThrower(String sMethodIdentifier, String sThrownTypeId, ICompactControlFlowElement thrower) {
    // Only an identifier of the thrower is kept; the finder resolves it to an element through the
    // graphs repository when queried.
    _methodTypeToGeneratorsMap.add(new Pair<>(sMethodIdentifier, sThrownTypeId),
        CompactCfeIdentifier.get(thrower));
  }

  @Override
  protected void scanAndRemoveCaughtTypes(ICompactCfg compactCfg, ICompactExceptionBlock thrower,
      ICompactControlFlowElement throwElement, Set<String> thrownTypes) {
    // Ends the outward walk when there is no block to visit or no thrown types left to record.
    if (thrower == null || thrownTypes.size() == 0) {
      return;
    }
    String sBlockUniqueId = getBlockUniqueId(compactCfg.getMethodUniqueId(), thrower.getId());
    // The walk continues even when the block's type set gains nothing, so that this throwElement
    // is still recorded as a generator for the block and every enclosing block.
    _blockToThrownTypesMap.addAll(sBlockUniqueId, thrownTypes);
    // The same throwElement is recorded once for each remaining type, so it can appear under
    // several keys of this block.
    for (String sThrownType : thrownTypes) {
      _exceptionBlockTypeToGeneratorsMap.add(new Pair<>(sBlockUniqueId, sThrownType),
          CompactCfeIdentifier.get(throwElement));
    }
    // Types are recorded for the block before caught ones are removed, so a try block still lists
    // the types thrown inside it. Only try blocks remove types; other block types pass the set on
    // unchanged.
    if (thrower.getBlockType() == ICompactExceptionBlock.BlockType.TRY_BLOCK) {
      removeCaughtTypes(compactCfg, thrower, thrownTypes);
    }
    // The same set object is passed outward, so types removed by an inner try block are not
    // recorded for any enclosing block.
    scanAndRemoveCaughtTypes(compactCfg, findExceptionBlock(compactCfg, thrower.getContainingBlockId()), throwElement,
        thrownTypes);
  }

  @Override
  public IExceptionsFinder getResult() {
    // The builder's own map objects are passed, and the finder's constructor stores them directly,
    // so both share the same maps.
    return new CompactIndexedExceptionsFinder(
        _graphsRepository,
        _throwsProvider,
        _methodToThrownTypesMap,
        _methodCallToPossibleThrownTypeMap,
        _blockToThrownTypesMap,
        _methodTypeToGeneratorsMap,
        _exceptionBlockTypeToGeneratorsMap);
  }

  @Override
  public void dumpPreanalysisData(PreanalysisDumper dumper) {
    // The base dump runs first, then the two indexes, and endDumpingAnalyser closes the section
    // after both.
    super.dumpPreanalysisData(dumper);
    Map<Pair<IExceptionBlock, IModelAtom>, IControlFlowElement[]> exceptionBlockTypeToGeneratorsMap =
        new LinkedHashMap<>();
    for (Map.Entry<Pair<String, String>, Set<CompactCfeIdentifier>> entry : _exceptionBlockTypeToGeneratorsMap
        .entrySet()) {
      // The block key is mapped back through _exceptionBlockCache to its compact block, then to
      // that block's CFG identifier, so the full method CFG can be loaded.
      ICompactExceptionBlock compactExceptionBlock = _exceptionBlockCache.get(entry.getKey().getFirst());
      ICfgIdentifier cfgIdentifier = _blockToCompactCfgIdentifier.get(compactExceptionBlock);
      IMethodCfg methodCfg = _graphsRepository.retrieve(cfgIdentifier);
      IExceptionBlock block = PreanalysisDataFactory.getExceptionBlock(compactExceptionBlock, methodCfg);
      IModelAtom type = ULanguageRepository.retrieveOrRead(entry.getKey().getSecond());
      List<IControlFlowElement> elements = new ArrayList<>();
      for (CompactCfeIdentifier identifier : entry.getValue()) {
        ICompactControlFlowElement element = identifier.getCompactCfe(_graphsRepository);
        // The compact element's index picks the matching element in the full CFG.
        elements.add(methodCfg.getCfe(element.getIndex()));
      }
      exceptionBlockTypeToGeneratorsMap.put(new Pair<>(block, type),
          elements.toArray(new IControlFlowElement[elements.size()]));
    }
    dumper.sortAndDumpMap(exceptionBlockTypeToGeneratorsMap, "Exception_blocks_generators_map");
    Map<Pair<IModelAtom, IModelAtom>, IControlFlowElement[]> methodTypeToGeneratorsMap =
        new HashMap<>();
    for (Map.Entry<Pair<String, String>, Set<CompactCfeIdentifier>> entry : _methodTypeToGeneratorsMap
        .entrySet()) {
      // Method keys hold identifiers, so they are translated to unique ids before the language
      // repository lookup.
      String sMethodUniqueId = _methodIdentifierToIdMap.get(entry.getKey().getFirst());
      IModelAtom method = ULanguageRepository.retrieveOrRead(sMethodUniqueId);
      IModelAtom type = ULanguageRepository.retrieveOrRead(entry.getKey().getSecond());
      List<IControlFlowElement> elements = new ArrayList<>();
      for (CompactCfeIdentifier identifier : entry.getValue()) {
        ICompactControlFlowElement element = identifier.getCompactCfe(_graphsRepository);
        ICompactCfg compactCfg = element.getCompactCfg();
        // No block is available here to find the CFG identifier, so one is rebuilt from the
        // compact CFG's method identifier, version and number of elements.
        ICfgIdentifier cfgIdentifier = DefaultCfgIdentifierFactory.INSTANCE.create(
            compactCfg.getMethodIdentifier(),
            compactCfg.getVersion(),
            compactCfg.getNoOfElements());
        IMethodCfg methodCfg = _graphsRepository.retrieve(cfgIdentifier);
        elements.add(methodCfg.getCfe(element.getIndex()));
      }
      methodTypeToGeneratorsMap.put(new Pair<>(method, type),
          elements.toArray(new IControlFlowElement[elements.size()]));
    }
    dumper.sortAndDumpMap(methodTypeToGeneratorsMap, "Method_type_to_generators_map");
    dumper.endDumpingAnalyser();
  }
}
