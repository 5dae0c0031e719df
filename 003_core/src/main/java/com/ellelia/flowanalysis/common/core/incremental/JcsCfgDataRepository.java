/*
 * Keeps cfg coverage data for each graph in JCS repositories, keyed by the graph's identifier.
 * Reads use the read repository and writes use the write repository; these are one shared instance
 * when the factory's read and write groups are the same object. A nested listener passes rule
 * enforcer events to the inherited analysis callbacks, and a static routine copies data from one
 * repository to another.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.core.ruleengine.IRuleEnforcingListener;
import com.ellelia.flowanalysis.common.core.ruleengine.RuleEnforcingListener;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepository;

import java.io.IOException;
import java.util.Set;

/**
 * Cfg coverage repository implemented using group of JCS caches.
 */
class JcsCfgDataRepository extends CfgDataRepository {

	/**
	 * Creates cfg coverage repository backed by JCS repository.
	 *
	 * @param languageElementsSerializer serializer for language elements
	 * @param ruleIdentifiersProvider provider class for checked rules orders on each iteration
	 * @param repositoryFactory {@link JcsRepositoryFactory} providing read and write repositories
	 */
	public JcsCfgDataRepository(ElementSerializer languageElementsSerializer, RuleIdentifiersProvider ruleIdentifiersProvider, JcsRepositoryFactory repositoryFactory,
			PathElementsSerializer pathElementSerializer) throws IOException {
		super(pathElementSerializer);

		_cfgReadRepository = repositoryFactory.getReadRepository(_CFG_REPOSITORY_NAME, 0, languageElementsSerializer);

		// This is a reference comparison. When the groups are one object, both fields point at the
		// same repository, and close relies on that to avoid closing it twice.
		if (repositoryFactory.getReadGroup() != repositoryFactory.getWriteGroup()) {
			try {
				_cfgWriteRepository = repositoryFactory.getWriteRepository(_CFG_REPOSITORY_NAME, 0, languageElementsSerializer);
			} catch (IOException e) {
				// The constructor is about to fail, so no later close call can reach the read
				// repository that was already opened.
				_cfgReadRepository.close();
				throw e;
			}
		} else {
			_cfgWriteRepository = _cfgReadRepository;
		}

		_ruleEnforcerListener = new RuleEnforcingProxy();
		_ruleIdentifiersProvider = ruleIdentifiersProvider;
	}

	public void close() {
		_cfgReadRepository.close();
		if (_cfgReadRepository != _cfgWriteRepository) {
			_cfgWriteRepository.close();
		}
	}

	public IRuleEnforcingListener getRuleEnforcerListener() {
		return _ruleEnforcerListener;
	}

	/**
	 * Copies only the graph ids that are not yet in iteratedSharedGraphs, and adds each one to the
	 * set. So for ids [a, b] with a already present, only b is copied.
	 */
	public static void compact(String sTestableInputId, ICfgIdentifier[] aCfgIds, JcsCfgDataRepository from, JcsCfgDataRepository to, Set<ICfgIdentifier> iteratedSharedGraphs,
			CachesCompactor compactor) {
		for (ICfgIdentifier graphId : aCfgIds) {
			if (iteratedSharedGraphs.add(graphId)) {
				CfgIncrementalData data = (CfgIncrementalData) from._cfgReadRepository.retrieve(graphId);
				// This return leaves the whole method, so later ids in aCfgIds are neither added
				// to the set nor copied.
				if (data == null) {
					// stop silently when no data is stored for the graph
					return;
				}

				// Compacts the retrieved object in place before it is stored in the target.
				compactor.compactProperties(data);

				to._cfgWriteRepository.store(graphId, data);
			}
		}
	}

	/**
	 * This is the listener returned by getRuleEnforcerListener.
	 */
	private final class RuleEnforcingProxy extends RuleEnforcingListener {

		@Override
		public void enforcerStarted(IMethodCfg graph, IRuleEnforcer[] rules, IProgressMonitor monitor) {
			onMethodAnalysisStarted(graph, rules);
		}

		@Override
		public void enforcerFinished(IMethodCfg graph, IRuleEnforcer[] rules) {
			onMethodAnalysisFinished(graph, rules);
		}

	}

	@Override
	public CfgIncrementalData readCfgCoverage(IMethodCfg graph) {
		return (CfgIncrementalData) _cfgReadRepository.retrieve(graph.getIdentifier());
	}

	@Override
	public void writeCfgCoverage(IMethodCfg graph, CfgIncrementalData coverage) {
		_cfgWriteRepository.store(graph.getIdentifier(), coverage);
	}

	@Override
	protected RuleIdentifiersProvider getRuleIdentifiersProvider() {
		return _ruleIdentifiersProvider;
	}

	private final IRuleEnforcingListener _ruleEnforcerListener;
	private final JcsRepository _cfgReadRepository;
	private final JcsRepository _cfgWriteRepository;
	private final RuleIdentifiersProvider _ruleIdentifiersProvider;

	private static final String _CFG_REPOSITORY_NAME = "cfgCoverage";
}
