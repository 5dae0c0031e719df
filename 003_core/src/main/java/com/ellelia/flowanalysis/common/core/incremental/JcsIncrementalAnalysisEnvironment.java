/*
 * Wires one analysis environment to JCS-backed caches. It holds two coverage collectors, each with
 * its own method-call, handlers-map and terminators-map trackers built from one factory and
 * serializer. It also holds a cfg data repository that shares the path elements serializer. One
 * collector collects coverage for the current hot spot; at the end of each hot spot its data is
 * merged into the main collector and it is reset.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap;
import com.ellelia.flowanalysis.common.core.ruleengine.IRuleEnforcingListener;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;

/**
 * An {@link IIncrementalAnalysisEnvironment} implementation backed by {@link JcsRepositoryFactory}.
 */
public class JcsIncrementalAnalysisEnvironment extends IncrementalAnalysisEnvironment {

	public JcsIncrementalAnalysisEnvironment(RepositoryGroup repositoryGroup, JcsRepositoryFactory repositoryFactory, RuleIdentifiersProvider ruleIdProvider,
			IClassSerializationPolicy classSerializationPolicy, IMethodCallGraph methodCallGraph, ITerminatorsMap terminatorsMap, IHandlersMap handlersMap, IExceptionsFinder exceptionsFinder) {
		super(exceptionsFinder);
		_pathElementsSerializer = new PathElementsSerializer(repositoryGroup.getGraphsRepository(), classSerializationPolicy);

		ElementSerializer serializer = new ElementSerializer(repositoryGroup.getLanguageSerializationPolicy(), classSerializationPolicy);

		// All cache-backed objects are created inside one try, so an IOException from any of them
		// leaves the repository null.
		try {
			_coverageCollector.setMethodCallsTracker(new MethodCallsTracker(repositoryFactory, serializer, repositoryGroup.getMethodLocatorProvider(), methodCallGraph));
			_mainCoverageCollector.setMethodCallsTracker(new MethodCallsTracker(repositoryFactory, serializer, repositoryGroup.getMethodLocatorProvider(), methodCallGraph));

			_coverageCollector.setHandlersMapTracker(new HandlersMapTracker(repositoryFactory, serializer, repositoryGroup.getMethodLocatorProvider(), handlersMap));
			_coverageCollector.setTerminatorsMapTracker(new TerminatorsMapTracker(repositoryFactory, serializer, repositoryGroup.getMethodLocatorProvider(), terminatorsMap));
			_mainCoverageCollector.setHandlersMapTracker(new HandlersMapTracker(repositoryFactory, serializer, repositoryGroup.getMethodLocatorProvider(), handlersMap));
			_mainCoverageCollector.setTerminatorsMapTracker(new TerminatorsMapTracker(repositoryFactory, serializer, repositoryGroup.getMethodLocatorProvider(), terminatorsMap));

			_cfgDataRepository = new JcsCfgDataRepository(serializer, ruleIdProvider, repositoryFactory, _pathElementsSerializer);
		} catch (IOException e) {
			Logger.INSTANCE.warn(e); // ignore, unable to create cache

			// Closes the collectors here because a null repository makes close skip closing them
			// later.
			_coverageCollector.close();
			_mainCoverageCollector.close();

			_cfgDataRepository = null;
		}
	}

	@Override
	public IRuleEnforcingListener getRuleEnforcerListener() {
		return _cfgDataRepository.getRuleEnforcerListener();
	}

	@Override
	public void close() {
		// Closes both collectors and the repository, unless the constructor already closed the
		// collectors after failing to create the caches. All three references are nulled, so the
		// environment cannot be used after close.
		if (_cfgDataRepository != null) {
			_coverageCollector.close();
			_mainCoverageCollector.close();

			_cfgDataRepository.close();
		}

		// These fields are not final only so close can drop them.
		_coverageCollector = null;
		_mainCoverageCollector = null;
		_cfgDataRepository = null;
	}

	@Override
	public JcsCfgDataRepository getCfgDataRepository() {
		return _cfgDataRepository;
	}

	@Override
	public CoverageCollector getCoverageCollector() {
		return _coverageCollector;
	}

	@Override
	public CoverageCollector getMainCoverageCollector() {
		return _mainCoverageCollector;
	}

	@Override
	protected PathElementsSerializer getPathElementsSerializer() {
		return _pathElementsSerializer;
	}

	@Override
	public void hotSpotFound() {
		// Discards anything collected before the new hot spot starts.
		_coverageCollector.reset();
	}

	@Override
	public void hotSpotAnalysisFinished() {
		// Merge must come before reset, or the hot spot's coverage would be lost before it reaches
		// the main collector.
		_mainCoverageCollector.merge(_coverageCollector);
		_coverageCollector.reset();
	}

	private final PathElementsSerializer _pathElementsSerializer;
	private JcsCfgDataRepository _cfgDataRepository;
	/**
	 * Coverage for the current hot spot only; the main collector below holds the merged results of
	 * finished hot spots.
	 */
	private CoverageCollector _coverageCollector = new CoverageCollector();
	private CoverageCollector _mainCoverageCollector = new CoverageCollector();

}
