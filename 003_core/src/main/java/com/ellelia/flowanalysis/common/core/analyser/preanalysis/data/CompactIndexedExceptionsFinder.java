package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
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
 * Implementation of {@link CompactExceptionsFinder}. It keeps exception generators indexed by method
 * or exception block and thrown type. This implementation is created in the
 * {@link CompactIndexedExceptionsFinderBuilder}.
 * 
 */
public class CompactIndexedExceptionsFinder extends CompactExceptionsFinder {

  private final MultiMap<Pair<String, String>, CompactCfeIdentifier> _methodTypeToGeneratorsMap;
  private final MultiMap<Pair<String, String>, CompactCfeIdentifier> _exceptionBlockTypeToGeneratorsMap;

  /**
   * Constructor.
   * 
   * @param graphsRepository Aggregated graphs repository.
   * @param throwsProvider Thrown types provider.
   * @param methodToThrownTypesMap Method to thrown types map.
   * @param methodCallToPossibleThrownTypeMap Method call to possible thrown type map.
   * @param blockToThrownTypesMap Exception block to thrown types map.
   * @param methodTypeToGeneratorsMap Method and thrown type to generators map.
   * @param exceptionBlockTypeToGeneratorsMap Exception block and thrown type to generators map.
   */
  public CompactIndexedExceptionsFinder(IAggregatedGraphsRepository graphsRepository,
      IThrownTypesProvider throwsProvider,
      MultiMap<String, String> methodToThrownTypesMap,
      MultiMap<Pair<String, Integer>, String> methodCallToPossibleThrownTypeMap,
      MultiMap<String, String> blockToThrownTypesMap,
      MultiMap<Pair<String, String>, CompactCfeIdentifier> methodTypeToGeneratorsMap,
      MultiMap<Pair<String, String>, CompactCfeIdentifier> exceptionBlockTypeToGeneratorsMap) {

    super(graphsRepository, throwsProvider, methodToThrownTypesMap, methodCallToPossibleThrownTypeMap,
        blockToThrownTypesMap);
    _methodTypeToGeneratorsMap = methodTypeToGeneratorsMap;
    _exceptionBlockTypeToGeneratorsMap = exceptionBlockTypeToGeneratorsMap;
  }

  @Override
  public synchronized IControlFlowElement[] getExceptionGenerators(IModelMethod method, IModelGeneralType thrownType) {
    // Keys pair the method identifier with the thrown type's unique key; they must be built the
    // same way as in the builder's addThrower.
    Set<CompactCfeIdentifier> identifiers = _methodTypeToGeneratorsMap.get(
        new Pair<>(
            method.getIdentifier(),
            thrownType.getUniqueKey()));
    // A method with no recorded generators for this type yields the shared empty array, not null.
    if (identifiers == null) {
      return UControlFlowElement.EMPTY;
    }
    // Every identifier is resolved through the repository on each call, so repeated queries pay
    // the lookup again.
    List<IControlFlowElement> result = new ArrayList<>();
    for (CompactCfeIdentifier identifier : identifiers) {
      result.add(identifier.getCfe(_graphsRepository));
    }
    return result.toArray(new IControlFlowElement[result.size()]);
  }

  @Override
  public synchronized IControlFlowElement[] getExceptionGenerators(IExceptionBlock exceptionBlock,
      IModelGeneralType thrownType) {
    IMethodCfg cfg = exceptionBlock.getLeader().getCfg();
    int exceptionBlockId = PreanalysisDataFactory.getExceptionBlockId(exceptionBlock, cfg);
    // The block key is made from the method's unique key and the block's index in its CFG,
    // matching the key used by the builder.
    String sBlockUniqueId = CompactExceptionsFinderBuilder.getBlockUniqueId(cfg.getMethod().getUniqueKey(),
        exceptionBlockId);
    Set<CompactCfeIdentifier> identifiers = _exceptionBlockTypeToGeneratorsMap.get(
        new Pair<>(
            sBlockUniqueId,
            thrownType.getUniqueKey()));
    if (identifiers == null) {
      return UControlFlowElement.EMPTY;
    }
    // A set is used here, unlike the method lookup, so identifiers that resolve to equal elements
    // are returned once, in first-seen order.
    Set<IControlFlowElement> result = new LinkedHashSet<>();
    for (CompactCfeIdentifier identifier : identifiers) {
      result.add(identifier.getCfe(_graphsRepository));
    }
    return result.toArray(new IControlFlowElement[result.size()]);
  }
}
