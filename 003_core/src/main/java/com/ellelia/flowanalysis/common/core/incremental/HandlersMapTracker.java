/*
 * Binds a handlers map to a HandlersMapStorage and forwards store and rerun checks to it. With the
 * one-argument constructor, attach must run before those calls.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;

final class HandlersMapTracker {

  private HandlersMapStorage _storage;

  private final IHandlersMap _handlersMap;

  HandlersMapTracker(IHandlersMap handlersMap) {
    _handlersMap = handlersMap;
  }

  HandlersMapTracker(JcsRepositoryFactory repositoryFactory, ElementSerializer serializer,
                     IPersistentLocatorProvider locatorProvider, IHandlersMap handlersMap) throws IOException {
    this(handlersMap);
    attach(new HandlersMapStorage(repositoryFactory, serializer, locatorProvider));
  }

  public void attach(HandlersMapStorage storage) {
    _storage = storage;
    // The storage reads this map when it computes properties, so it is handed over at attach time.
    _storage.setHandlersMap(_handlersMap);
  }

  public boolean shouldRerunAnalysis(IModelMethod method) {
    return _storage.shouldRerunAnalysis(method);
  }

  public void store(IModelMethod method) {
    _storage.store(method);
  }

  /**
   * Closing drops the storage, so a second close does nothing, and later store or check calls need
   * a new attach.
   */
  public void close() {
    if (_storage != null) {
      _storage.close();
      _storage = null;
    }
  }
}
