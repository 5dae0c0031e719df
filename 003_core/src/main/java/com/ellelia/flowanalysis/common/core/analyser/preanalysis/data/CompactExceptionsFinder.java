/*
 * Answers exception queries from maps built ahead of time and keyed by string ids, and turns the
 * stored type ids back into model types through ULanguageRepository. Method queries use the method
 * identifier and fall back to the thrown-types provider when the map has no entry. Method-call
 * queries use the method's unique key plus the call's index in its CFG. Exception-block queries
 * combine the method's unique key with a block id. isAlwaysThrows is left entirely to the
 * provider.
 */
package com.ellelia.flowanalysis.common.core.analyser.preanalysis.data;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IThrownTypesProvider;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.xtest.common.containers.Pair;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class CompactExceptionsFinder implements IExceptionsFinder {

	private final IThrownTypesProvider _throwsProvider;
	private final MultiMap<String, String> _methodToThrownTypesMap;
	/**
	 * Keyed by (method unique key, CFE index) pairs, the same pair getPossibleThrownTypes builds.
	 */
	private final MultiMap<Pair<String, Integer>, String> _methodCallToPossibleThrownTypeMap;
	private final MultiMap<String, String> _blockToThrownTypesMap;

	protected final IAggregatedGraphsRepository _graphsRepository;

	public CompactExceptionsFinder(IAggregatedGraphsRepository graphsRepository,
			IThrownTypesProvider throwsProvider,
			MultiMap<String, String> methodToThrownTypesMap,
			MultiMap<Pair<String, Integer>, String> methodCallToPossibleThrownTypeMap,
			MultiMap<String, String> blockToThrownTypesMap) {
		_graphsRepository = graphsRepository;
		_throwsProvider = throwsProvider;
		_methodToThrownTypesMap = methodToThrownTypesMap;
		_methodCallToPossibleThrownTypeMap = methodCallToPossibleThrownTypeMap;
		_blockToThrownTypesMap = blockToThrownTypesMap;
	}

	@Override
	public synchronized IModelGeneralType[] getThrownTypes(IModelMethod method) {
		// Only a missing entry defers to the provider; an entry whose ids all fail to resolve
		// still gives an empty array here.
		Set<String> thrownTypes = _methodToThrownTypesMap.get(method.getIdentifier());
		if (thrownTypes == null) {
			// use throws provider
			return _throwsProvider.getThrownTypes(method);
		}
		List<IModelGeneralType> result = new LinkedList<IModelGeneralType>();
		for (String id : thrownTypes) {
			IModelGeneralType generalType = (IModelGeneralType) ULanguageRepository.retrieveOrRead(id);
			// Ids that cannot be resolved are dropped instead of being returned as null entries.
			if (generalType != null) {
				result.add(generalType);
			}
		}
		return result.toArray(new IModelGeneralType[0]);
	}

	@Override
	public IModelGeneralType[] getPossibleThrownTypes(IMethodCall methodCall) {
		String sMethodId = methodCall.getCfg().getMethod().getUniqueKey();
		int cfeIndex = methodCall.getCfg().getCfeIndex(methodCall);
		return retrieveTypes(_methodCallToPossibleThrownTypeMap.get(new Pair<String, Integer>(sMethodId, cfeIndex)));
	}

	@Override
	public boolean isAlwaysThrows(IModelMethod method) {
		return _throwsProvider.isAlwaysThrows(method);
	}

	@Override
	public synchronized IModelGeneralType[] getThrownTypes(IExceptionBlock exceptionBlock) {
		IMethodCfg cfg = exceptionBlock.getLeader().getCfg();
		// A block key that matches no entry gives IModelGeneralType.EMPTY rather than an error.
		int exceptionBlockId = PreanalysisDataFactory.getExceptionBlockId(exceptionBlock, cfg);
		String sBlockUniqueId = CompactExceptionsFinderBuilder.getBlockUniqueId(cfg.getMethod().getUniqueKey(),
				exceptionBlockId);
		return retrieveTypes(_blockToThrownTypesMap.get(sBlockUniqueId));
	}

	/**
	 * A null set means no entry and yields the shared EMPTY array; the LinkedHashSet drops
	 * duplicate types while keeping the stored order.
	 */
	private IModelGeneralType[] retrieveTypes(Set<String> typesIds) {
		if (typesIds == null) {
			return IModelGeneralType.EMPTY;
		}

		Set<IModelGeneralType> result = new LinkedHashSet<IModelGeneralType>();
		for (String sTypeId : typesIds) {
			result.add((IModelGeneralType) ULanguageRepository.retrieveOrRead(sTypeId));
		}
		return result.toArray(new IModelGeneralType[result.size()]);

	}
}
