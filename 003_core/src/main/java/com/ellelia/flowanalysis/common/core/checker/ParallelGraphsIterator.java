/*
 * Analyses inputs in parallel one method graph at a time. A lazy iterator expands each input into
 * its control-flow graphs, and a Parallelizer hands each graph to a worker that runs the current
 * thread's listener on it. All graphs of one input share a FileData record. The worker removes
 * each graph from that record when done, and the worker that finishes an input's last graph
 * reports the input finished. Inputs are therefore started on the thread that pulls from the
 * iterator but may be finished on any worker thread.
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
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.util.IterableUtil;
import com.ellelia.flowanalysis.common.util.Parallelizer;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class ParallelGraphsIterator implements IParallelIterator {

	private final IAggregatedGraphsRepository _graphs;
	private final AbstractGraphIterationListenersPool _graphIterationListenersPool;
	/**
	 * Created anew by every iterateInputs call. next() reaches visitGraphStarted through this
	 * field, so it must be set before the Parallelizer starts pulling.
	 */
	private GraphsIterator _iterator;
	private final IGraphIteratorObserver _graphIteratorObserver;

	public ParallelGraphsIterator(IAggregatedGraphsRepository aggregatedGraphs,
			AbstractGraphIterationListenersPool graphIterationListenersPool, IGraphIteratorObserver graphIteratorObservers) {
		_graphs = aggregatedGraphs;
		_graphIterationListenersPool = graphIterationListenersPool;
		_graphIteratorObserver = graphIteratorObservers;
	}

	/**
	 * Sizes the monitor by the number of inputs, then lets the Parallelizer pull graphs from the
	 * lazy iterator until it is exhausted. The same iterator instance is given to the worker, so
	 * completions update the bookkeeping that next() filled.
	 */
	@Override
	public void iterateInputs(Collection<ITestableInput> allResources, IProgressMonitor monitor,
			IParasoftServiceContext serviceContext) {
		Logger.INSTANCE.info("ParallelGraphsIterator.iterateUnits started" + ParallelGraphsIterator.getTimeString()); //$NON-NLS-1$
		monitor.startTask(allResources.size());
		_iterator = new GraphsIterator(allResources.iterator(), monitor);
		ParallelGraphsIteratorJob worker = new ParallelGraphsIteratorJob(_iterator);
		new Parallelizer(new IterableUtil.IteratorAdapter(_iterator), worker, serviceContext).run();
		monitor.endTask();
		Logger.INSTANCE.info("ParallelGraphsIterator.iterateUnits finished at " + ParallelGraphsIterator.getTimeString()); //$NON-NLS-1$
	}

	/**
	 * Per-input bookkeeping shared by every graph of one input, used to build progress text and to
	 * detect when the input's last graph is done.
	 */
	private static final class FileData {
		private final ITestableInput _input;
		private final String _fileName;
		private final int _totalMethods;
		/**
		 * One-based index of the next graph to be announced; with 3 graphs the details read 1 of
		 * 3, 2 of 3, then 3 of 3.
		 */
		private int _methodCounter;
		/**
		 * Doubles as the countdown of unfinished graphs: visitGraphFinished removes each
		 * identifier, and the input completes when the map is empty.
		 */
		private final Map<ICfgIdentifier, String> _methodNames;
		private final IProgressMonitor _subtask;

		private FileData(ITestableInput input, String fileName, int totalMethods, Map<ICfgIdentifier, String> methodNames,
				IProgressMonitor subtask) {
			_input = input;
			_fileName = fileName;
			_totalMethods = totalMethods;
			_methodCounter = 1;
			_methodNames = methodNames;
			_subtask = subtask;
		}
	}

	/**
	 * Turns inputs into a queue of graphs lazily: the graphs of the next input are loaded only
	 * when the queue is empty.
	 */
	private class GraphsIterator implements Iterator<IMethodCfg> {
		private final Iterator<ITestableInput> _inputIterator;
		private final IProgressMonitor _monitor;
		private LinkedList<IMethodCfg> _actCfgs = new LinkedList<IMethodCfg>();
		private ITestableInput _actTestableInput = null;
		/**
		 * Passed to every RealGraphsProvider, so one set is shared by all inputs of the run.
		 */
		private final Set<ICfgIdentifier> _iteratedGraphs = Collections.synchronizedSet(new HashSet<ICfgIdentifier>());
		/**
		 * Maps each queued or running graph to its input's FileData. It is synchronized because
		 * workers remove entries while the iterator adds them.
		 */
		private final Map<ICfgIdentifier, FileData> _fileData = Collections
				.synchronizedMap(new HashMap<ICfgIdentifier, FileData>());
		/**
		 * Taken from the first graph seen and kept for later inputs; it only affects the display
		 * name of inputs.
		 */
		private ILanguageDialect _dialect = null;

		private GraphsIterator(Iterator<ITestableInput> inputIterator, IProgressMonitor monitor) {
			_inputIterator = inputIterator;
			_monitor = monitor;
		}

		/**
		 * Loops rather than loading once because an input may yield no graphs or fail to load.
		 * Such inputs are skipped and the next one is tried until a graph is queued or the inputs
		 * run out.
		 */
		@Override
		public boolean hasNext() {
			while (_actCfgs.size() == 0) {
				if (!_inputIterator.hasNext()) {
					return false;
				}
				_actTestableInput = _inputIterator.next();
				testableInputStarted();
			}
			return true;
		}

		/**
		 * Announces the graph in the progress detail before handing it out, so the counter follows
		 * the order in which graphs leave the queue, not the order in which they finish.
		 */
		@Override
		public IMethodCfg next() {
			if (hasNext()) {
				IMethodCfg cfg = _actCfgs.poll();
				_iterator.visitGraphStarted(cfg.getIdentifier());
				return cfg;
			}
			throw new NoSuchElementException();
		}

		/**
		 * Loads all graphs of the current input and tells the observer and the thread's listener
		 * that the input started. It then queues the graphs or, if there are none, finishes the
		 * input at once. Any failure is logged, and that input's graphs are not queued.
		 */
		private void testableInputStarted() {
			IProgressMonitor subtask = null;
			try {
				IGraphsProvider provider = new SimpleGraphsProvider(_graphs, _actTestableInput);
				RealGraphsProvider realProvider = new RealGraphsProvider(provider, _iteratedGraphs);
				ICfgIdentifier[] graphIdentifiers = realProvider.getGraphIdentifiers();
				subtask = _monitor.subTask();
				subtask.startTask();

				File testableInputFile = TestableInputUtil.getFile(_actTestableInput);

				// The observer hears about an input only when the input maps to a file;
				// testableInputFinished applies the same test, so start and finish stay paired.
				if (testableInputFile != null) {
					_graphIteratorObserver.onStart(_actTestableInput, graphIdentifiers);
				}

				Map<ICfgIdentifier, String> methodNames = new HashMap<ICfgIdentifier, String>();
				LinkedList<IMethodCfg> cfgs = new LinkedList<IMethodCfg>();
				for (ICfgIdentifier identifier : graphIdentifiers) {
					final IMethodCfg cfg = realProvider.getGraph(identifier);
					cfgs.add(cfg);
					methodNames.put(identifier,
							cfg.getMethod().getLanguageDialect().getMethodNameToDisplay(cfg.getMethod()));
					if (_dialect == null) {
						_dialect = cfg.getMethod().getLanguageDialect();
					}
				}
				String fileName = _dialect != null ? _dialect.getTestableInputNameToDisplay(_actTestableInput)
						: _actTestableInput.getName();
				String name = _actTestableInput.getName() != null ? _actTestableInput.getName() : "[unknown input]"; //$NON-NLS-1$
				Logger.INSTANCE
						.debug("Processing input " + name + " started at " + ParallelGraphsIterator.getTimeString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				IGraphIterationListener runner = _graphIterationListenersPool.getThreadListener();
				runner.testableInputStarted(_actTestableInput, graphIdentifiers.length, subtask);
				// Every queued graph of this input shares this one object, so the counter and the
				// countdown cover the whole input.
				FileData fileData = new FileData(_actTestableInput, fileName, graphIdentifiers.length, methodNames, subtask);
				// With no graphs, no worker would ever reach visitGraphFinished for this input, so
				// it is completed here; otherwise its subtask would stay open.
				if (graphIdentifiers.length == 0) {
					this.testableInputFinished(fileData);
				} else {
					for (ICfgIdentifier identifier : graphIdentifiers) {
						_fileData.put(identifier, fileData);
					}
					// Graphs are queued only after every FileData entry is stored, so next() never
					// hands out a graph whose bookkeeping is missing.
					_actCfgs.addAll(cfgs);
				}
			} catch (Throwable t) {
				if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
					Logger.INSTANCE.warn(t);
				} else {
					Logger.INSTANCE.warn(t.getMessage());
				}
				// The subtask is closed only if it was opened; a failure before that point gives
				// no tick.
				if (subtask != null) {
					subtask.endTask();
					_monitor.tick();
				}
			}
		}

		/**
		 * Called from testableInputStarted for an empty input or from the worker that finished the
		 * last graph. It may therefore run on any thread and uses that thread's listener.
		 */
		private void testableInputFinished(FileData fileData) {
			try {
				IGraphIterationListener runner = _graphIterationListenersPool.getThreadListener();
				runner.testableInputFinished(fileData._input, fileData._subtask);
				String name = fileData._input.getName() != null ? fileData._input.getName() : "[unknown input]"; //$NON-NLS-1$
				Logger.INSTANCE.debug(
						"Processing input " + name + " finished at " + ParallelGraphsIterator.getTimeString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				File testableInputFile = TestableInputUtil.getFile(fileData._input);

				if (testableInputFile != null) {
					_graphIteratorObserver.onFinished(fileData._input, testableInputFile);
				}
			} catch (Throwable t) {
				if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
					Logger.INSTANCE.warn(t);
				} else {
					Logger.INSTANCE.warn(t.getMessage());
				}
			} finally {
				// Runs even if the listener or the observer throws, so each completed input closes
				// its subtask and ticks the monitor once.
				fileData._subtask.endTask();
				_monitor.tick();
			}
		}

		/**
		 * Synchronized so the counter increment and the detail text stay consistent when several
		 * threads pull graphs.
		 */
		private synchronized IProgressMonitor visitGraphStarted(ICfgIdentifier identifier) {
			FileData fileData = _fileData.get(identifier);

			String task = UFormat.format(com.ellelia.flowanalysis.common.core.checker.standards.Messages.FlowAnalysisRunnable_ANALYZING_GRAPH, new Object[] {
					fileData._fileName, String.valueOf(fileData._methodCounter), String.valueOf(fileData._totalMethods),
					fileData._methodNames.get(identifier) });

			_monitor.currentDetail(task, MessageSeverity.LOW);
			fileData._methodCounter++;

			return fileData._subtask;
		}

		/**
		 * Removes the graph from both maps and returns the FileData only to the call that empties
		 * the input's name map. For example, with 2 graphs the first call returns null and the
		 * second returns the data.
		 */
		private synchronized FileData visitGraphFinished(ICfgIdentifier identifier) {
			FileData fileData = _fileData.remove(identifier);
			fileData._methodNames.remove(identifier);
			return fileData._methodNames.size() == 0 ? fileData : null;
		}

		/**
		 * Unsynchronized read; the entry stays present until visitGraphFinished runs for the same
		 * identifier.
		 */
		private FileData getFileData(ICfgIdentifier identifier) {
			return _fileData.get(identifier);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Worker run by the Parallelizer for each graph. It visits the graph with the current thread's
	 * listener, then settles the graph's bookkeeping.
	 */
	private final class ParallelGraphsIteratorJob implements Parallelizer.IWorker {

		private final GraphsIterator _iterator;

		private ParallelGraphsIteratorJob(GraphsIterator iterator) {
			_iterator = iterator;
		}

		@Override
		public void doJob(Object job, String sWorkerId) {
			if (!(job instanceof IMethodCfg)) {
				Logger.INSTANCE.warn("Got unexpected job to do..."); //$NON-NLS-1$
				return;
			}

			IMethodCfg cfg = (IMethodCfg) job;
			ICfgIdentifier identifier = cfg.getIdentifier();

			IGraphIterationListener runner = _graphIterationListenersPool.getThreadListener();
			runner.visitGraph(cfg, _iterator.getFileData(identifier)._subtask);

			// Only the worker finishing an input's last graph gets a non-null result, so finishing
			// happens once per input.
			FileData finishedFileData = _iterator.visitGraphFinished(identifier);
			if (finishedFileData != null) {
				_iterator.testableInputFinished(finishedFileData);
			}
		}
	}

	/**
	 * Synchronized because the shared SimpleDateFormat is not safe for concurrent use.
	 */
	private static synchronized String getTimeString() {
		return _DATE_FORMATTER.format(new Date(System.currentTimeMillis()));
	}

	private static final SimpleDateFormat _DATE_FORMATTER = new SimpleDateFormat("HH:mm:ss.SSSS"); //$NON-NLS-1$

}
