/*
 * Runs a set of rule enforcers over each method control flow graph passed to visitGraph. The
 * constructor reorders the enforcers so those whose reportUnvalidatedViolations() is false come
 * first, and it counts them; enforce skips that leading group on elements too far from the graph
 * start. For each graph, data already held by the incremental environment is read back. Only the
 * enforcers it leaves out are run, element by element, up to their last possible suspicious point.
 * The per-graph data pack is then stored incrementally and merged into the global pack, with
 * listener callbacks and per-thread meters around each graph.
 */
package com.ellelia.flowanalysis.common.core.ruleengine;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.checker.internal.RuleEnforcerListener;
import com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisEnvironment;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerDataPack;
import com.ellelia.flowanalysis.common.core.util.IGraphIterationListener;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.ListenerList;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RuleEnforcerRunner implements IGraphIterationListener {

  /**
   * Reordered copy of the enforcers: indices below _forwardRequiringCompletionCount hold those
   * whose reportUnvalidatedViolations() is false, and the rest hold those for which it is true.
   */
  private final IRuleEnforcer[]                   _enforcers;
  private final IIncrementalAnalysisEnvironment   _incrementalAnalysisEnvironment;

  /**
   * Size of the leading group in _enforcers; enforce starts its enforcer loop at this index, not
   * zero, for elements at or beyond _maxPathLength.
   */
  private final int                               _forwardRequiringCompletionCount;
  private final int                               _maxPathLength;

  private final CompositeRuleEnforcingListener    _listeners;
  
  /**
   * Method names that limit which graphs are analysed; null means every graph is visited,
   * otherwise a graph whose method name is absent is skipped.
   */
  private final Set<String>                       _suspiciousPointSearchLimitMethod;

  /**
   * Collects data from every visited graph; it is initialized per rule in the constructor and
   * merged into after each graph.
   */
  private final RuleEnforcerDataPack              _globalRuleEnforcerDataPack;
  
  public RuleEnforcerRunner(IRuleEnforcer[] ruleEnforcers, Collection<IRuleEnforcingListener> listeners,
      RuleEnforcerDataPack globalRuleEnforcerDataPack, int maxPathLength) {
    _listeners = new CompositeRuleEnforcingListener(listeners);
    _globalRuleEnforcerDataPack = globalRuleEnforcerDataPack;
    _maxPathLength = maxPathLength;

    int j = 0;
    List<IRuleEnforcer> forwardRequiringCompletion = new ArrayList<IRuleEnforcer>();
    List<IRuleEnforcer> enforcersNotRequiringCompletion = new ArrayList<IRuleEnforcer>();
    // Partitions by reportUnvalidatedViolations: for example, enforcers A(false), B(true),
    // C(false) end up as A, C, B, with _forwardRequiringCompletionCount 2.
    for (IRuleEnforcer enforcer : ruleEnforcers) {
      if (enforcer.reportUnvalidatedViolations()) {
        enforcersNotRequiringCompletion.add(enforcer);
      }
      else {
        forwardRequiringCompletion.add(enforcer);
      }
    }
    int enforcersCount = ruleEnforcers.length;
    _enforcers = new IRuleEnforcer[enforcersCount];
    for (int i = 0; i < forwardRequiringCompletion.size(); i++) {
      _enforcers[j] = forwardRequiringCompletion.get(i);
      j++;
    }
    _forwardRequiringCompletionCount = forwardRequiringCompletion.size();
    for (int i = 0; i < enforcersNotRequiringCompletion.size(); i++) {
      _enforcers[j] = enforcersNotRequiringCompletion.get(i);
      j++;
    }

    // Taken from the first enforcer after reordering, so the array must not be empty; with no
    // enforcers this index access throws ArrayIndexOutOfBoundsException.
    _incrementalAnalysisEnvironment = _enforcers[0].getPathBuildingEnvironment().getIncrementalAnalysisEnvironment();
    
    String[] aMethods = FAGlobalProperties.INSTANCE.getSuspiciousPointSearchLimitMethod();
    // Held as a set for name lookups in visitGraph; a null from the properties leaves the filter
    // off.
    _suspiciousPointSearchLimitMethod = aMethods == null ? null : new HashSet<String>(Arrays.asList(aMethods));

    // Must come after _enforcers is filled, because it iterates that array.
    initRuleEnforcerDataPack(_globalRuleEnforcerDataPack);
  }

  /**
   *  Called from graph preparing job to notify about analysis has been started and also notify about total number of items to
   *  process.
   */
  @Override
  public void testableInputStarted(ITestableInput input, int count, IProgressMonitor monitor) {
    _listeners.enforceInputStarted(input, count, monitor);
  }

  /**
   *  Called from graph preparing job to notify about analysis has been finished. 
   */
  @Override
  public void testableInputFinished(ITestableInput input, IProgressMonitor monitor) {
    _listeners.enforceInputFinished(input, monitor);
  }

  @Override
  public final void visitGraph(final IMethodCfg cfg, IProgressMonitor monitor) {
    _THREAD_PERFORMANCE_METER3.get().start();
    // Filtered-out graphs return before enforcerStarted, so listeners receive neither a started
    // nor a finished call for them.
    if (_suspiciousPointSearchLimitMethod != null && 
        !_suspiciousPointSearchLimitMethod.contains(cfg.getMethod().getName())) {
      return;
    }
    
    _THREAD_READ_AND_CHECK_INC_DATA_METER.get().start();
    // The listener start notification is what the read-and-check meter times.
    _listeners.enforcerStarted(cfg, _enforcers, monitor);
    _THREAD_READ_AND_CHECK_INC_DATA_METER.get().stop();
    try {
      // Passed empty to getIncrementalDataForCfg; the enforcers it holds afterwards are the only
      // ones run on this graph.
      List<IRuleEnforcer> enforcersWithoutIncData = new ArrayList<IRuleEnforcer>();
      
      // Fresh per-graph pack, initialized per rule the same way as the global pack, and then
      // merged with the data read back for this graph.
      RuleEnforcerDataPack cfgRuleEnforcerData = new RuleEnforcerDataPack();
      initRuleEnforcerDataPack(cfgRuleEnforcerData);

      RuleEnforcerDataPack readCfgRuleEnforcerData = _incrementalAnalysisEnvironment.getIncrementalDataForCfg(enforcersWithoutIncData, _enforcers);
      cfgRuleEnforcerData.merge(readCfgRuleEnforcerData);

      if (enforcersWithoutIncData.size() > 0) {
        // A single RuleEnforcerListener built on the per-graph pack is set on every enforcer that
        // runs, so all of them share that pack.
        IRuleListener listener = new RuleEnforcerListener(cfgRuleEnforcerData);
        for (IRuleEnforcer enforcer : enforcersWithoutIncData) {
          enforcer.setListener(listener);
        }
        // enforce returns false only when an error other than OutOfMemoryError or
        // JcsRepositoryException aborted the iteration.
        boolean bCompleted = enforce(cfg, enforcersWithoutIncData.toArray(new IRuleEnforcer[enforcersWithoutIncData.size()]), monitor);
        // store CFG data in incremental data repository, unless enforcing failed or was cancelled
        if (bCompleted && !monitor.isCanceled())
          _incrementalAnalysisEnvironment.storeIncrementalDataForCfg(cfgRuleEnforcerData);
      }
      // Merged into the global pack even after a failed or cancelled run; only the incremental
      // store above is skipped in those cases.
      _globalRuleEnforcerDataPack.merge(cfgRuleEnforcerData);
    }
    catch (Throwable t) {
      // Any throwable lands here, including the OutOfMemoryError and JcsRepositoryException
      // rethrown by enforce, so nothing propagates out of visitGraph; the finally block still
      // notifies listeners and stops the meter.
      Logger.INSTANCE.error("Error when processing CFG for " + cfg.getMethod(), t); //$NON-NLS-1$
    }
    finally {
      _listeners.enforcerFinished(cfg, _enforcers);
      _THREAD_PERFORMANCE_METER3.get().stop();
    }
  }

  /**
   * Registers each enforcer's descriptor and those of its direct sub-enforcers; deeper levels of
   * sub-enforcers are not visited.
   */
  private void initRuleEnforcerDataPack(RuleEnforcerDataPack dataPack) {
    for (IRuleEnforcer enforcer : _enforcers) {
      dataPack.initializeRule(enforcer.getDescriptor());
      for (IRuleEnforcer subEnforcer : enforcer.getSubEnforcers()) {
        dataPack.initializeRule(subEnforcer.getDescriptor());
      }
    }
  }
  
  /**
   * Pre-pass over the graph that returns, for each enforcer, the index of the last element that
   * enforcer reports it could treat as a suspicious point, or -1 if there is none. A method call
   * is tested as both a MethodEntering and a MethodExit built for its target method. Because
   * fetchElement notifies listeners, this pass also sends elementProcessed for every element, on
   * top of the pass in enforce. For example, with elements call, assignment, return, where only
   * the call qualifies for enforcer 0, the result for it is 0.
   */
  private int[] getSPLimitIndex(IMethodCfg cfg, IRuleEnforcer[] aGraphEnforcers) {
    ElementsIterator iterator = new GraphIterator(cfg);
    int elementIndex = 0;
    int[] aResult = new int[aGraphEnforcers.length];

    for (int i = 0; i < aResult.length; i++) {
      aResult[i] = -1;
    }
    
    while(iterator.hasNext()) {
      IControlFlowElement cfe = iterator.fetchElement();
      
      if (cfe instanceof IMethodCall) {
        IMethodCall mc = (IMethodCall)cfe;
        IModelMethod targetMethod = mc.getTargetMethod();
        MethodEntering me = new MethodEntering(mc, targetMethod);
        MethodExit mx = new MethodExit(mc, targetMethod);
        for (int i = 0; i < aGraphEnforcers.length; i++) {
          if (aGraphEnforcers[i].canBeSuspiciousPoint(mx) || aGraphEnforcers[i].canBeSuspiciousPoint(me)) {
            aResult[i] = elementIndex;
          }
        }
      }
      else if (cfe instanceof IPathElement) {
        for (int i = 0; i < aGraphEnforcers.length; i++) {
          if (aGraphEnforcers[i].canBeSuspiciousPoint((IPathElement)cfe)) {
            aResult[i] = elementIndex;
          }
        }
      }
      
      // Counts every element, candidate or not, so the index lines up with the counter kept in
      // enforce over its own iteration of the same graph.
      elementIndex++;      
    }
    return aResult;
  }
  
  private boolean enforce(IMethodCfg cfg, IRuleEnforcer[] aGraphEnforcers, IProgressMonitor monitor) {
    // An empty enforcer array counts as completed.
    if (aGraphEnforcers.length == 0) {
      return true;
    }

    try {
      // An enforcer is given elements only up to its limit index; a limit of -1 excludes it from
      // every element.
      int[] aSPLimitIndex = getSPLimitIndex(cfg, aGraphEnforcers);
      
      ElementsIterator iterator = new GraphIterator(cfg);
      int elementIndex = 0;
      
      while (iterator.hasNext()) {
        IControlFlowElement cfe = iterator.fetchElement();
        try {
          // When the shortest distance minus one reaches _maxPathLength, the loop starts past the
          // leading group. For example, with _maxPathLength 50 and a shortest distance of 51, the
          // value is 50, so only enforcers from index _forwardRequiringCompletionCount on run on
          // that element.
          int shortestDistanceFromFirst = cfg.getShortestDistance(cfe) - 1;
          int i = (shortestDistanceFromFirst >= _maxPathLength) ? _forwardRequiringCompletionCount : 0;
          for (; i < aGraphEnforcers.length; i++) {
            // Null entries are skipped; the second test stops an enforcer once elementIndex passes
            // its limit from the pre-pass.
            if (aGraphEnforcers[i] != null && elementIndex <= aSPLimitIndex[i]) { 
              aGraphEnforcers[i].enforce(cfe, monitor);
            }
            // Cancellation ends the enforcer loop for the current element; the outer loop
            // then stops as well.
            if (monitor.isCanceled())
              break;
          }
        }
        finally {
          // Runs even when an enforcer throws, so the iterator is told the element is done before
          // the exception reaches the catch blocks.
          iterator.finishElement();
        }
        if (monitor.isCanceled())
          break;
        elementIndex++;
      }
    } catch (OutOfMemoryError e) {
      // Out-of-memory and repository errors propagate; any other error is logged as a warning and
      // aborts this graph, whose partial data is then not stored.
      throw e; // do not hide such exception
    } catch (JcsRepositoryException e) {
      throw e; // do not hide such exception
    } catch (Throwable e) {
      // With verbose logging the whole throwable is logged, otherwise only its message.
      if (FALoggingOptions.INSTANCE.isDebugVerboseLogging())
        Logger.INSTANCE.warn(e);
      else
        Logger.INSTANCE.warn(e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Wraps the graph's own iterator; fetching an element is where listeners get their
   * elementProcessed notification.
   */
  private final class GraphIterator extends ElementsIterator {

    private final Iterator<IControlFlowElement> _graphIterator;

    private GraphIterator(IMethodCfg graph) {
      super(graph);
      _graphIterator = graph.iterator();
    }

    @Override
    public IControlFlowElement fetchElement() {
      // The notification is sent before next(), so it goes out even if next() then throws.
      _listeners.elementProcessed();
      return _graphIterator.next();
    }
    
    @Override
    public boolean hasNext() {
      return _graphIterator.hasNext();
    }
  }

  /**
   * Forwards each callback to every listener given at construction, one after another; an
   * exception from one listener stops the remaining ones from being called.
   */
  private final static class CompositeRuleEnforcingListener implements IRuleEnforcingListener {

    private final ListenerList _listeners = new ListenerList();
    
    CompositeRuleEnforcingListener(Collection<IRuleEnforcingListener> listeners) {
      for (IRuleEnforcingListener listener : listeners) {
        _listeners.add(listener);
      }
    }
    
    @Override
    public void elementProcessed() {
      Object[] listeners = _listeners.getListeners();
      for (int i = 0; i < listeners.length; i++) {
        IRuleEnforcingListener listener = (IRuleEnforcingListener) listeners[i];
        listener.elementProcessed();
      }
    }

    @Override
    public void enforceInputStarted(ITestableInput input, int count, IProgressMonitor monitor) {
      Object[] listeners = _listeners.getListeners();
      for (int i = 0; i < listeners.length; i++) {
        IRuleEnforcingListener listener = (IRuleEnforcingListener) listeners[i];
        listener.enforceInputStarted(input, count, monitor);
      }
    }

    @Override
    public void enforceInputFinished(ITestableInput input, IProgressMonitor monitor) {
      Object[] listeners = _listeners.getListeners();
      for (int i = 0; i < listeners.length; i++) {
        IRuleEnforcingListener listener = (IRuleEnforcingListener) listeners[i];
        listener.enforceInputFinished(input, monitor);
      }
    }

    @Override
    public void enforcerStarted(IMethodCfg graph, IRuleEnforcer[] aRules, IProgressMonitor monitor) {
      Object[] listeners = _listeners.getListeners();
      for (int i = 0; i < listeners.length; i++) {
        IRuleEnforcingListener listener = (IRuleEnforcingListener) listeners[i];
        listener.enforcerStarted(graph, aRules, monitor);
      }
    }

    @Override
    public void enforcerFinished(IMethodCfg graph, IRuleEnforcer[] rules) {
      Object[] listeners = _listeners.getListeners();
      for (int i = 0; i < listeners.length; i++) {
        IRuleEnforcingListener listener = (IRuleEnforcingListener) listeners[i];
        listener.enforcerFinished(graph, rules);
      }
    }
  }

  /**
   * Per-thread meter named after the current thread, created on the first get() in each thread, so
   * parallel graph visits time their work separately.
   */
  private static final ThreadLocal<PerformanceMeter> _THREAD_PERFORMANCE_METER3 = new ThreadLocal<PerformanceMeter>() {
    @Override
    protected PerformanceMeter initialValue() {
      return UProfiler.getImportantMeter("ParallelGraphsIteratorJob.work3 [" + Thread.currentThread().getName() + ']'); //$NON-NLS-1$
    }
  };

  /**
   * Per-thread meter that times only the enforcerStarted notification in visitGraph.
   */
  private static final ThreadLocal<PerformanceMeter> _THREAD_READ_AND_CHECK_INC_DATA_METER = new ThreadLocal<PerformanceMeter>() {
    @Override
    protected PerformanceMeter initialValue() {
      return UProfiler.getImportantMeter("ReadAndCheckIncData [" + Thread.currentThread().getName() + ']'); //$NON-NLS-1$
    }
  };

}
