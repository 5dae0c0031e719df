/*
 * Links a terminators map to a TerminatorsMapStorage, through which methods are stored and checked
 * for a rerun. The one-argument constructor attaches no storage, so shouldRerunAnalysis and store
 * need attach to have been called first. The incremental constructor builds and attaches a storage
 * itself.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;

/**
 * Sets storage for TerminatorsMap, which allows to analyze only changed methods if a list of terminators has been changed.
 */
final class TerminatorsMapTracker {

  private TerminatorsMapStorage _storage;
  private final ITerminatorsMap _terminatorsMap;

  /**
   * Setup to work without incremental support.
   */
  TerminatorsMapTracker(final ITerminatorsMap terminatorsMap) {
    _terminatorsMap = terminatorsMap;
  }

  /**
   * Handles incremental mode.
   */
  TerminatorsMapTracker(final JcsRepositoryFactory repositoryFactory,
                        final ElementSerializer serializer,
                        final IPersistentLocatorProvider methodLocatorProvider,
                        final ITerminatorsMap terminatorsMap) throws IOException {
    this(terminatorsMap);
    attach(new TerminatorsMapStorage(repositoryFactory, serializer, methodLocatorProvider));
  }

  /**
   * Replacing the storage also hands it this tracker's matchers, so the new storage is ready to
   * use.
   */
  public void attach(final TerminatorsMapStorage storage) {
    _storage = storage;
    _storage.setTerminatorsMap(_terminatorsMap);
  }

  public boolean shouldRerunAnalysis(final IModelMethod method) {
    return _storage.shouldRerunAnalysis(method);
  }

  public void store(final IModelMethod method) {
    _storage.store(method);
  }

  /**
   * Clearing the field makes a second close do nothing.
   */
  public void close() {
    if (_storage != null) {
      _storage.close();
      _storage = null;
    }
  }

}
