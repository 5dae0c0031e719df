/*
 * Gathers the coverage of a method analysis, namely methods seen with and without bodies,
 * method-call data, and handlers and terminators maps. It builds CoverageInformation from that
 * data and compares stored CoverageInformation with the current state to decide whether an
 * analysis must rerun. Only the covered-methods tracker is created here; the method-calls,
 * handlers and terminators trackers are set later and must be set before getCoverageInformation or
 * checkChanged is used. reset clears per-method data and close releases the trackers that were
 * set.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.AbstractSimulationListener;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.lang.reflect.Array;
import java.util.LinkedHashSet;
import java.util.Set;

final class CoverageCollector {

  private final CoveredMethodsTracker _coveredMethodsTracker;
  private MethodCallsTracker          _methodCallsTracker;
  private HandlersMapTracker          _handlersMapTracker;
  private TerminatorsMapTracker       _terminatorsMapTracker;

  CoverageCollector() {
    _coveredMethodsTracker = new CoveredMethodsTracker();
    _methodCallsTracker = null;
    _handlersMapTracker = null;
    _terminatorsMapTracker = null;
  }

  void setMethodCallsTracker(final MethodCallsTracker methodCallsTracker) {
    _methodCallsTracker = methodCallsTracker;
  }

  void setHandlersMapTracker(final HandlersMapTracker handlersMapTracker) {
    _handlersMapTracker = handlersMapTracker;
  }

  void setTerminatorsMapTracker(final TerminatorsMapTracker terminatorsMapTracker) {
    _terminatorsMapTracker = terminatorsMapTracker;
  }
  
  IMethodCallGraph getMethodCallGraph() {
    return _methodCallsTracker;
  }

  CoveredMethodsTracker getCoveredMethodsTracker() {
    return _coveredMethodsTracker;
  }

  ISimulationListener getSimulationListener() {
    // Returns a new listener with no overridden behaviour on each call.
    return new AbstractSimulationListener() {};
  }
  
  /**
   * Builds coverage from this run alone, computing one version per body method now and keeping the
   * same order.
   */
  private CoverageInformation getCoverageInformation(IMethodCfg graph, final IMethodInfoProvider methodInfoProvider,
                                                     final PathElementsSerializer pathElementsSerializer) {
    IModelMethod[] bodyMethods = _coveredMethodsTracker.getBodyMethods(methodInfoProvider);

    return new CoverageInformation(graph.getLanguage(), graph.getLanguageVersion(),bodyMethods, getMethodsVersions(bodyMethods, methodInfoProvider),
                                   _coveredMethodsTracker.getBodilessMethods(methodInfoProvider),
                                   _methodCallsTracker.getCollectedData());
  }

  /**
   * Joins two arrays, dropping duplicates and keeping first-seen order, with array1's component
   * type as the result type; for example, [a,b] and [b,c] give [a,b,c].
   */
  private static <T> T[] concatenate(T[] array1 , T[] array2) {
    Class<?> type1 = array1.getClass().getComponentType();
    Set<T> set = new LinkedHashSet<T>();
    for (T obj : array1) {
      set.add(obj);
    }
    for (T obj : array2) {
        set.add(obj);
      }
    @SuppressWarnings("unchecked")
    T[] joinedArray = set.toArray((T[])Array.newInstance(type1, set.size()));
    return joinedArray;
  }
  
  /**
   * Stores the handlers and terminators maps for the method on both paths. With stored coverage,
   * body and bodiless methods become unions of current and stored methods, and versions are
   * recomputed for the whole union, so stored versions are replaced by current ones.
   */
  public CoverageInformation getCoverageInformation(IMethodCfg graph, final IMethodInfoProvider methodInfoProvider, final PathElementsSerializer pathElementsSerializer, CoverageInformation other, IModelMethod method) {
    _handlersMapTracker.store(method);
    _terminatorsMapTracker.store(method);
    
    if(other == null) {
      return getCoverageInformation(graph, methodInfoProvider, pathElementsSerializer);
    }
    
    IModelMethod[] actualBodyMethods = _coveredMethodsTracker.getBodyMethods(methodInfoProvider);
    IModelMethod[] bodyMethods = concatenate(actualBodyMethods, other.getBodyMethods());
    byte[][] bodyMethodsVersions = getMethodsVersions(bodyMethods, methodInfoProvider);
    IModelMethod[] bodilessMethods = concatenate(_coveredMethodsTracker.getBodilessMethods(methodInfoProvider), other.getBodilessMethods());

    // Stored call data is merged into the tracker itself, so the collected data returned includes
    // both runs.
    _methodCallsTracker.merge(other.getMethodCallsData());
    return new CoverageInformation(graph.getLanguage(), graph.getLanguageVersion(),bodyMethods, bodyMethodsVersions,
                                   bodilessMethods,
                                   _methodCallsTracker.getCollectedData());
  }

  /**
   * Returns true on the first difference found, in this order: language, language version, body
   * methods missing or modified, bodiless methods missing or now having a CFG, method calls,
   * handlers map, terminators map. The meter is stopped in finally on every exit.
   */
  public boolean checkChanged(IMethodCfg graph, final CoverageInformation previousCoverage, final IMethodInfoProvider methodInfoProvider, final PathElementsSerializer pathElementsSerializer, IModelMethod method) {
    _CHECK_CHANGED_METER.start();
    try {
      if (!UObject.equals(graph.getLanguage(), previousCoverage.getCfgLanguage())) {
        Logger.INSTANCE.debug("Language changed");
        return true;
      }
      
      if (graph.getLanguageVersion() != previousCoverage.getCfgLanguageVersion()) {
        Logger.INSTANCE.debug("Language version changed");
        return true;
      }
      
      IModelMethod[] bodyMethods = previousCoverage.getBodyMethods();
      if (!UModifiedMethods.exist(bodyMethods) || UModifiedMethods.areModified(methodInfoProvider, bodyMethods, previousCoverage.getBodyMethodsVersions())) {
        Logger.INSTANCE.debug("Body methods changed");
        return true;
      }
      
      IModelMethod[] bodilessMethods = previousCoverage.getBodilessMethods();
      // A method that was bodiless before and now has a single CFG counts as a change.
      if (!UModifiedMethods.exist(bodilessMethods) || cfgFound(bodilessMethods, methodInfoProvider)) {
        Logger.INSTANCE.debug("Bodiless methods changed");
        return true;
      }
      
      if (_methodCallsTracker.shouldRerunAnalysis(previousCoverage.getMethodCallsData())) {
        Logger.INSTANCE.debug("Virtual methods changed");
        return true;
      }
      
      if (_handlersMapTracker.shouldRerunAnalysis(method)) {
        Logger.INSTANCE.debug("Handlers map changed");
        return true;
      }
      
      if (_terminatorsMapTracker.shouldRerunAnalysis(method)) {
        Logger.INSTANCE.debug("Terminators map changed");
        return true;
      }
      
      return false;
    }
    finally {
      _CHECK_CHANGED_METER.stop();
    }
  }

  /**
   * Only covered methods and method calls are cleared; the handlers and terminators trackers keep
   * their state.
   */
  public void reset() {
    _coveredMethodsTracker.clear();
    _methodCallsTracker.clear();
  }

  public void close() {
    if (null != _methodCallsTracker) {
      _methodCallsTracker.close();
    }
    
    if (null != _handlersMapTracker) {
      _handlersMapTracker.close();
    }
    
    if (null != _terminatorsMapTracker) {
      _terminatorsMapTracker.close();
    }
  }

  /**
   * Result index i holds the version of methods[i].
   */
  private static byte[][] getMethodsVersions(final IModelMethod[] methods, final IMethodInfoProvider methodInfoProvider) {
    byte[][] result = new byte[methods.length][];
    for (int i = 0; i < methods.length; i++) {
      result[i] = UModifiedMethods.getCfgVersion(methodInfoProvider, methods[i]);
    }
    return result;
  }
  
  private static boolean cfgFound(final IModelMethod[] methods, IMethodInfoProvider methodInfoProvider) {
    for (int i = 0; i < methods.length; i++) {
      IModelMethod method = methods[i];
      if (UModifiedMethods.hasSingleCfg(method, methodInfoProvider)) {
        Logger.INSTANCE.debug(UFormat.format("CFG found for earlier bodiless method: {0}", method));
        return true;
      }
    }
    return false;
  }

  /**
   * Merges covered methods and method calls only; the handlers and terminators trackers are not
   * merged.
   */
  public void merge(CoverageCollector other) {
    _coveredMethodsTracker.merge(other._coveredMethodsTracker);
    _methodCallsTracker.merge(other._methodCallsTracker);    
  }
  
  private static final PerformanceMeter _CHECK_CHANGED_METER = UProfiler.getMeter("CoverageCollector.checkChanged");

}
