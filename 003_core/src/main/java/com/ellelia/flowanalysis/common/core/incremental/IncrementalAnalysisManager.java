package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap;
import com.ellelia.flowanalysis.common.language.models.ModelIdFactory;
import com.ellelia.flowanalysis.common.util.IOUtil;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.dev.UTLoggerWrapper;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.Collection;
import java.util.Map;

/**
 * Base class for incremental analysis.<br>
 * Its responsibilities are:
 * <li>managing incremental analysis environments
 */
public abstract class IncrementalAnalysisManager {

	/**
	 * Skips the cache checks for dummy managers and when no cache directory is configured.
	 * Otherwise it clears the cache if BDCACHE_CLEAR is set, and again if the FA global
	 * preferences changed since they were last stored.
	 */
	@SuppressWarnings("boxing")
	protected IncrementalAnalysisManager(boolean graphsSwappingEnabled, boolean isDummy) {
		_graphsSwappingEnabled = graphsSwappingEnabled;

		if (!isDummy && getBdCacheDirectory() != null) {
			if (_BDCACHE_CLEAR_FLAG) {
				clearCaches();
			}
			// The preferences are stored only after the clear. If the clear throws, the change is
			// still detected on the next start.
			if (UFAPreferencesChangesDetector.checkChanged()) {
				Logger.INSTANCE.debug("FA global preferences changed, clearing hot spots repository");
				clearCaches();
				UFAPreferencesChangesDetector.store();
			}
		}
	}

	/**
	 * Removes the cache directory with all its content.
	 */
	public static void clearCaches() {
		// Passes null on to IOUtil when no cache directory is configured. The constructor checks
		// for null before calling this, but static callers do not.
		IOUtil.recursivelyRemove(getBdCacheDirectory());
	}

	/**
	 * Returns the cache directory configured in the FA global properties.
	 * @return cache directory or <code>null</code> if cache directory is not set
	 */
	public static File getBdCacheDirectory() {
		String bdCacheDir = FAGlobalProperties.INSTANCE.getBdCacheDirectory();
		return bdCacheDir == null ? null : new File(bdCacheDir);
	}

	/**
	 * Method invoked on each analysis start iteration.
	 */
	public void analysisStarted(IParasoftServiceContext context, Collection<ITestableInput> testables) {
		// do nothing, subclass might choose to implement
	}

	/**
	 * Method invoked on each analysis finish iteration.
	 */
	public void analysisFinished(boolean success, IProgressMonitor progressMonitor) {
		// close all the repositories
		closeEnvironmentsAndClearCache();
	}

	/**
	 * Check whether graphs swapping is enabled for this manager.
	 *
	 * @see FAGlobalProperties#graphSwappingPath()
	 * @return <code>true</code> if graphs swapping is enabled, <code>false</code> otherwise.
	 */
	public boolean isGraphsSwappingEnabled() {
		return _graphsSwappingEnabled;
	}

	/**
	 * Compacts caches for the given testable input.<br>
	 * Default implementation does nothing.
	 */
	@SuppressWarnings("unused")
	public void compactCaches(IIncrementalAnalysisDataBundle readBundle, IIncrementalAnalysisDataBundle writeBundle, ClassLoader classLoader, IConsole console,
			Map<String, ICfgIdentifier[]> allCfgIds) {
		// do nothing, subclass might choose to implement
	}

	/**
	 * Called at most once per thread, from the synchronized getter. Implementations therefore need
	 * no locking of their own for this call.
	 */
	protected abstract IIncrementalAnalysisEnvironment createIncrementalAnalysisEnvironment(IMethodCallGraph methodCallGraph, ITerminatorsMap terminatorsMap,
			IHandlersMap handlersMap, IExceptionsFinder exceptionsFinder);

	/**
	 * Returns incremental analysis environment for the current thread: if the environment was already created, getter's result is same as creator's, otherwise all entities are not created yet. For
	 * each thread new environment is crated only once.
	 *
	 * @see #createIncrementalAnalysisEnvironment(IMethodCallGraph, ITerminatorsMap, IHandlersMap, IExceptionsFinder)
	 */
	public final synchronized IIncrementalAnalysisEnvironment getIncrementalAnalysisEnvironment(IMethodCallGraph methodCallGraph, ITerminatorsMap terminatorsMap, IHandlersMap handlersMap,
			IExceptionsFinder exceptionsFinder) {
		IIncrementalAnalysisEnvironment result;

		// Keys on Thread identity. A thread gets a new environment only after analysisFinished has
		// cleared the map.
		Thread currentThread = Thread.currentThread();
		result = _threadsToEnvironmentsMap.get(currentThread);
		if (result == null) {
			// The arguments are used only on a thread's first call. Later calls from the same
			// thread return the cached environment and ignore whatever graphs and maps they pass.
			result = createIncrementalAnalysisEnvironment(methodCallGraph, terminatorsMap, handlersMap, exceptionsFinder);
			_threadsToEnvironmentsMap.put(currentThread, result);
		}
		return result;
	}

	/**
	 * Ends the iteration. It closes every environment, forgets them, clears the model id cache,
	 * and drops the shared graphs repository. The next iteration must set the repository again.
	 */
	private void closeEnvironmentsAndClearCache() {
		for (IIncrementalAnalysisEnvironment environment : _threadsToEnvironmentsMap.values()) {
			environment.close();
		}
		_threadsToEnvironmentsMap.clear();
		ModelIdFactory.clear();
		_GRAPHS_REPOSITORY = null;
	}

	/**
	 * Only IncrementalAnalysisEnvironment instances can report a CFG coverage read error.
	 * Environments of other types never make this return true.
	 */
	@SuppressWarnings("boxing")
	public boolean foundErrorDuringIncrementalAnalysis() {
		// Reads the map without synchronization, unlike the getter. Call it only when no thread
		// can still be creating environments.
		for (IIncrementalAnalysisEnvironment environment : _threadsToEnvironmentsMap.values()) {
			if (environment instanceof IncrementalAnalysisEnvironment) {
				if (((IncrementalAnalysisEnvironment) environment).isErrorDuringCfgCoverageReading()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Picks the manager from the global properties. Per-file caching takes effect only when
	 * incremental analysis is enabled; otherwise a dummy manager is used, still given the swapping
	 * directory.
	 */
	public static void initialize() {
		boolean isIncrementalAnalysisEnabled = FAGlobalProperties.INSTANCE.isIncrementalAnalysisEnabled();
		boolean isIncrementalCachePerFileEnabled = FAGlobalProperties.INSTANCE.isIncrementalCachePerFileEnabled();
		String graphsSwappingPath = FAGlobalProperties.INSTANCE.graphSwappingPath();
		// The directory is built even when swapping is disabled. graphSwappingPath must not be
		// null here, or the File constructor throws.
		File graphSwappingDirectory = new File(graphsSwappingPath);
		boolean isGraphsSwappingEnabled = FAGlobalProperties.INSTANCE.isGraphSwappingEnabled();

		UTLoggerWrapper.debug(Logger.INSTANCE, "Incremental analysis enabled: " + isIncrementalAnalysisEnabled);
		UTLoggerWrapper.debug(Logger.INSTANCE, "Incremental caches per file: " + isIncrementalCachePerFileEnabled);
		UTLoggerWrapper.debug(Logger.INSTANCE, "Graphs swapping enabled: " + isGraphsSwappingEnabled);
		UTLoggerWrapper.debug(Logger.INSTANCE, "Graphs swapping location exists: " + graphSwappingDirectory.exists());
		UTLoggerWrapper.debug(Logger.INSTANCE, "Graphs swapping location: " + graphsSwappingPath);

		IncrementalAnalysisManager manager;
		if (isIncrementalAnalysisEnabled) {
			if (isIncrementalCachePerFileEnabled) {
				manager = new PerFileIncrementalAnalysisManager(isGraphsSwappingEnabled);
			} else {
				manager = new JcsIncrementalAnalysisManager(isGraphsSwappingEnabled);
			}
		} else {
			manager = new DummyIncrementalAnalysisManager(graphSwappingDirectory, isGraphsSwappingEnabled);
		}
		setInstance(manager);
	}

	public static IncrementalAnalysisManager getInstance() {
		return _INSTANCE;
	}

	public static void setInstance(IncrementalAnalysisManager manager) {
		_INSTANCE = manager;
	}

	public static void setGraphsRepository(IAggregatedGraphsRepository repository) {
		_GRAPHS_REPOSITORY = repository;
	}

	public final IAggregatedGraphsRepository getGraphsRepository() {
		return _GRAPHS_REPOSITORY;
	}

	private final Map<Thread, IIncrementalAnalysisEnvironment> _threadsToEnvironmentsMap = new IdentityHashMap<Thread, IIncrementalAnalysisEnvironment>();
	/**
	 * Starts as a dummy manager so getInstance never returns null before initialize runs.
	 */
	protected static IncrementalAnalysisManager _INSTANCE = new DummyIncrementalAnalysisManager(null, false);
	protected static IAggregatedGraphsRepository _GRAPHS_REPOSITORY = null;
	private final boolean _graphsSwappingEnabled;
	/**
	 * Read once when the class loads. Changing the property or environment variable later has no
	 * effect.
	 */
	private static final boolean _BDCACHE_CLEAR_FLAG = USystem.isPropOrEnv("BDCACHE_CLEAR");
}
