/*
 * Analyses inputs as one job per input, run either through a Parallelizer or one after another on
 * the calling thread, as a constructor flag decides. Each job loads the input's graphs and tells
 * the observer and the current thread's listener that the input started. It then visits every
 * graph in order on the same thread and reports the input finished. One set of iterated graph
 * identifiers is shared by all jobs of a call, and two thread-local meters time each job.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IGraphsProvider;
import com.ellelia.flowanalysis.common.core.analyser.RealGraphsProvider;
import com.ellelia.flowanalysis.common.core.util.AbstractGraphIterationListenersPool;
import com.ellelia.flowanalysis.common.core.util.IGraphIterationListener;
import com.ellelia.flowanalysis.common.util.IterableUtil;
import com.ellelia.flowanalysis.common.util.Parallelizer;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ParallelInputsIterator implements IParallelIterator {

	private final IAggregatedGraphsRepository _graphs;
	private final AbstractGraphIterationListenersPool _graphIterationListenersPool;
	/**
	 * When false, jobs run one after another on the calling thread with an empty worker id.
	 */
	private final boolean _bRunParallel;
	private final IGraphIteratorObserver _graphIteratorObserver;

	public ParallelInputsIterator(IAggregatedGraphsRepository aggregatedGraphs,
			AbstractGraphIterationListenersPool graphIterationListenersPool, IGraphIteratorObserver graphIteratorObserver,
			boolean runParallel) {
		_graphs = aggregatedGraphs;
		_graphIterationListenersPool = graphIterationListenersPool;
		_bRunParallel = runParallel;
		_graphIteratorObserver = graphIteratorObserver;
	}

	@Override
	public void iterateInputs(Collection<ITestableInput> allResources, IProgressMonitor monitor,
			IParasoftServiceContext serviceContext) {
		Logger.INSTANCE.info("ParallelGraphsIterator.iterateUnits started" + ParallelInputsIterator.getTimeString()); //$NON-NLS-1$
		monitor.startTask(allResources.size());
		// One worker per call, so its set of iterated graphs spans every input of this call.
		ParallelGraphsIteratorJob worker = new ParallelGraphsIteratorJob(monitor);
		if (_bRunParallel) {
			new Parallelizer(new IterableUtil.IteratorAdapter(allResources.iterator()), worker, serviceContext).run();
		} else {
			for (ITestableInput input : allResources) {
				worker.doJob(input, ""); //$NON-NLS-1$
			}
		}
		monitor.endTask();
		Logger.INSTANCE.info("ParallelGraphsIterator.iterateUnits finished at " + ParallelInputsIterator.getTimeString()); //$NON-NLS-1$
	}
	
	private static synchronized String getTimeString() {
		return _DATE_FORMATTER.format(new Date(System.currentTimeMillis()));
	}

	private static final SimpleDateFormat _DATE_FORMATTER = new SimpleDateFormat("HH:mm:ss.SSSS"); //$NON-NLS-1$

	private final class ParallelGraphsIteratorJob implements Parallelizer.IWorker {

		private final IProgressMonitor _monitor;
		/**
		 * Shared by every RealGraphsProvider this worker creates; synchronized because parallel
		 * jobs use it at the same time.
		 */
		private final Set<ICfgIdentifier> _iteratedGraphs;

		protected ParallelGraphsIteratorJob(IProgressMonitor monitor) {
			_monitor = monitor;
			_iteratedGraphs = Collections.synchronizedSet(new HashSet<ICfgIdentifier>());
		}

		/**
		 * The finally block stops both meters and ticks the monitor once per input, even when
		 * loading or visiting throws; the subtask is closed only if it was opened.
		 */
		@Override
		public void doJob(Object job, String sWorkerId) {
			if (!(job instanceof ITestableInput)) {
				Logger.INSTANCE.warn("Got unexpected job to do..."); //$NON-NLS-1$
				return;
			}
			ITestableInput input = (ITestableInput) job;

			// The outer meter spans the whole job and the inner one runs from graph loading
			// onward; finally stops them in reverse order.
			_THREAD_PERFORMANCE_METER.get().start();

			IProgressMonitor subProgress = null;
			try {
				IGraphsProvider provider = new SimpleGraphsProvider(_graphs, input);

				RealGraphsProvider realProvider = new RealGraphsProvider(provider, _iteratedGraphs);
				IGraphIterationListener runner = _graphIterationListenersPool.getThreadListener();

				String name = input.getName() != null ? input.getName() : "[unknown input]"; //$NON-NLS-1$
				String threadID = Thread.currentThread().getName();
				Logger.INSTANCE.debug("Processing input " + name + " started [" + threadID + "] at " + ParallelInputsIterator.getTimeString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				_THREAD_PERFORMANCE_METER2.get().start();

				ICfgIdentifier[] graphIdentifiers = realProvider.getGraphIdentifiers();
				File testableInputFile = TestableInputUtil.getFile(input);

				// Only inputs backed by a file reach the observer, and the same test gates
				// onFinished below.
				if (testableInputFile != null) {
					_graphIteratorObserver.onStart(input, graphIdentifiers);
				}

				subProgress = _monitor.subTask();
				subProgress.startTask();

				// The listener is given the graph count first, then receives each graph with the
				// same subtask, then testableInputFinished.
				runner.testableInputStarted(input, graphIdentifiers.length, subProgress);

				int graphsSize = graphIdentifiers.length;

				for (int i = 0; i < graphsSize; i++) {
					final IMethodCfg cfg = realProvider.getGraph(graphIdentifiers[i]);
					runner.visitGraph(cfg, subProgress);
				}

				runner.testableInputFinished(input, subProgress);

				Logger.INSTANCE.debug("Processing input " + name + " finished [" + threadID + "] at " + ParallelInputsIterator.getTimeString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				if (testableInputFile != null) {
					_graphIteratorObserver.onFinished(input, testableInputFile);
				}
			} catch (Throwable t) {
				if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
					Logger.INSTANCE.warn(t);
				} else {
					Logger.INSTANCE.warn(t.getMessage());
				}
			} finally {
				_THREAD_PERFORMANCE_METER2.get().stop();
				_THREAD_PERFORMANCE_METER.get().stop();
				if (subProgress != null) {
					subProgress.endTask();
				}
				_monitor.tick();
			}
		}
	}

	/**
	 * Each thread creates its own meter on first use, named after that thread, so parallel jobs
	 * never share a meter.
	 */
	private static final ThreadLocal<PerformanceMeter> _THREAD_PERFORMANCE_METER = new ThreadLocal<PerformanceMeter>() {
		@Override
		protected PerformanceMeter initialValue() {
			return UProfiler.getImportantMeter("ParallelGraphsIteratorJob.work" + " [" + Thread.currentThread().getName() //$NON-NLS-1$ //$NON-NLS-2$
					+ ']');
		}
	};
	private static final ThreadLocal<PerformanceMeter> _THREAD_PERFORMANCE_METER2 = new ThreadLocal<PerformanceMeter>() {
		@Override
		protected PerformanceMeter initialValue() {
			return UProfiler.getImportantMeter("ParallelGraphsIteratorJob.work2" + " [" + Thread.currentThread().getName() //$NON-NLS-1$ //$NON-NLS-2$
					+ ']');
		}
	};
}
