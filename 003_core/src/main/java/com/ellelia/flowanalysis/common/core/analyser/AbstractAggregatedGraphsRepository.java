/*
 * Keeps, for each testable input, the identifiers of the method CFGs built for it, along with an
 * ordered scope of inputs and a method info repository fed from every identifier; subclasses hold
 * the graphs themselves through storeImpl. A batch store records identifiers and scope before
 * delegating, while a single store rejects an identifier already recorded for any input. The
 * retrieval methods read identifiers back for one input or across the whole scope, in scope order.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.core.repository.IndexedSourceMethodInfo;
import com.ellelia.flowanalysis.common.core.repository.MethodInfoRepository;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.ITestableInput;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

abstract class AbstractAggregatedGraphsRepository implements IAggregatedGraphsRepository {

  public AbstractAggregatedGraphsRepository(Collection<? extends ITestableInput> analysisScope) {
    // The given scope is copied into an insertion-ordered set, so duplicates collapse and
    // iteration follows the given order.
    _testableInputs = Collections.synchronizedSet(new LinkedHashSet<>(analysisScope));
    _inputToIdentifiers = new ConcurrentHashMap<>();
    _methodInfoRepository = new MethodInfoRepository();
  }

  public void store(ITestableInput input, Collection<IMethodCfg> graphs) {
    // The set is created atomically, so concurrent stores for a new input share one set.
    Set<ICfgIdentifier> inputIdentifiers = _inputToIdentifiers.computeIfAbsent(input,
        key -> Collections.synchronizedSet(new LinkedHashSet<ICfgIdentifier>()));
    // Because the scope is a set, storing more graphs for an input already in scope neither
    // duplicates nor reorders it.
    _testableInputs.add(input);
    for(IMethodCfg graph : graphs) {
      ICfgIdentifier identifier = graph.getIdentifier();

      inputIdentifiers.add(identifier);
      _methodInfoRepository.store(identifier.getMethodIdentifier(),
          new IndexedSourceMethodInfo(identifier));
    }
    // Identifiers and method info are registered before the subclass stores the graphs.
    storeImpl(input, graphs);
  }

  protected abstract void storeImpl(ITestableInput input, Collection<IMethodCfg> graphs);

  @Override
  public ICfgIdentifier store(IMethodCfg cfg) {
    // The duplicate check scans every input's identifier set, so its cost grows with the number of
    // inputs; the identifier of a graph stored this way is not added to any input's set.
    for(Map.Entry<ITestableInput, Set<ICfgIdentifier>> entry : _inputToIdentifiers.entrySet()) {
      if(entry.getValue().contains(cfg.getIdentifier())) {
        throw new IllegalStateException("Trying to store graph with identifier(" + cfg.getIdentifier() + ") twice.");
      }
    }
    return storeImpl(cfg);
  }

  protected abstract ICfgIdentifier storeImpl(IMethodCfg cfg);

  @Override
  public MethodInfoRepository getMethodInfoRepository() {
    return _methodInfoRepository;
  }


  @Override
  public ICfgIdentifier[] retrieveIdentifiers() {
    Collection<ICfgIdentifier> identifiers = retrieveIdentifiersForInputScope();
    return identifiers.toArray(new ICfgIdentifier[identifiers.size()]);
  }

  @Override
  public ICfgIdentifier[] retrieveAllIdentifiers() {
    return retrieveIdentifiers();
  }

  protected final Set<ICfgIdentifier> retrieveIdentifiersForInputScope() {
    Set<ICfgIdentifier> identifiers = new LinkedHashSet<ICfgIdentifier>();
    // Both synchronized collections are copied to arrays before iteration, so no manual locking is
    // needed. Inputs in scope without stored graphs are skipped, and the LinkedHashSet drops
    // identifiers shared between inputs while keeping first-seen order.
    for(ITestableInput input : _testableInputs.toArray(new ITestableInput[0])) {
      Collection<ICfgIdentifier> inputIdentifiers = _inputToIdentifiers.get(input);
      if(inputIdentifiers != null) {
        Collections.addAll(identifiers, inputIdentifiers.toArray(new ICfgIdentifier[0]));
      }
    }
    return identifiers;
  }

  @Override
  public ICfgIdentifier[] retrieveIdentifiers(ITestableInput testable) {
    // A null input and an input with no recorded graphs both get ICfgIdentifier.EMPTY after a
    // warning instead of an exception.
    if(testable == null) {
      Logger.INSTANCE.warn("Cannot retrieve graph identifiers for NULL testable!");
      return ICfgIdentifier.EMPTY;
    }

    Set<ICfgIdentifier> identifiers = _inputToIdentifiers.get(testable);
    if(identifiers == null) {
      Logger.INSTANCE.warn(UFormat.format(
          "Cannot retrieve graph identifiers for " +
              "{0} ; graphs were not created for this input",
          new Object[] {testable.getName()}));
      return ICfgIdentifier.EMPTY;
    }

    return identifiers.toArray(new ICfgIdentifier[identifiers.size()]);
  }

  @Override
  public void setIdentifiers(ITestableInput testable, ICfgIdentifier[] aIdentifiers) {
    Set<ICfgIdentifier> identifiers = new LinkedHashSet<ICfgIdentifier>();
    for(ICfgIdentifier id : aIdentifiers) {
      identifiers.add(id);
      // Method info is registered for every identifier even when testable is null, in which case
      // the identifiers are attached to no input. The input is also not added to the scope, so
      // retrieveIdentifiers() includes these identifiers only if the input was already in scope.
      _methodInfoRepository.store(id.getMethodIdentifier(), new IndexedSourceMethodInfo(id));
    }
    if(testable != null) {
      if(_inputToIdentifiers.put(testable, Collections.synchronizedSet(identifiers)) != null) {
        Logger.INSTANCE.warn("Resetting graph identifiers for: " + testable.getName());
      }
    }
  }

  @Override
  public void clear() {
    _methodInfoRepository.clear();
    _testableInputs.clear();
    _inputToIdentifiers.clear();
  }

  @Override
  public void close() {
    _methodInfoRepository.clear();
    _testableInputs.clear();
    _inputToIdentifiers.clear();
  }

  @Override
  public void readLanguageDataForElement(String modelKey) {
    // intentionally empty
  }

  private final Collection<ITestableInput> _testableInputs;
  private final Map<ITestableInput, Set<ICfgIdentifier>> _inputToIdentifiers;
  private final MethodInfoRepository _methodInfoRepository;

}
