/*
 * Persists, for each method, the set of methods that contain the handler registration calls the
 * handlers map reports for it. It uses the shared method-properties storage under a fixed storage
 * name. Later runs ask whether that stored set changed to decide if analysis must be rerun.
 * setHandlersMap must be called before any store or check, because computing the properties reads
 * the map.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class HandlersMapStorage {

  private IHandlersMap _handlersMap;
  private HandlersRegistrationStorage _handlersRegistrationStorage;
  public static final String HANDLER_METHODS_STORAGE_NAME = "handlerRegistrationMethods"; //$NON-NLS-1$

  HandlersMapStorage(JcsRepositoryFactory repositoryFactory, ElementSerializer serializer,
                     IPersistentLocatorProvider locatorProvider) throws IOException {
    _handlersRegistrationStorage = new HandlersRegistrationStorage(repositoryFactory, serializer, locatorProvider);
  }

  void setHandlersMap(IHandlersMap handlersMap) {
    _handlersMap = handlersMap;
  }

  public void close() {
    _handlersRegistrationStorage.close();
  }

  /**
   * @param method
   */
  public void store(IModelMethod method) {
    _handlersRegistrationStorage.store(new Object[]{method});
  }

  /**
   * @return true if analysis should be rerun with the handlers information
   *         from the storage
   */
  public boolean shouldRerunAnalysis(IModelMethod method) {
    // Delegates to the base storage's changed check with a one-element key array, the same shape
    // that store uses.
    return _handlersRegistrationStorage.changed(new Object[]{method});
  }

  private final class HandlersRegistrationStorage extends AbstractMethodPropertiesStorage {

    HandlersRegistrationStorage(JcsRepositoryFactory repositoryFactory,
                                ElementSerializer serializer,
                                IPersistentLocatorProvider locatorProvider) throws IOException {
      super(repositoryFactory, HANDLER_METHODS_STORAGE_NAME, serializer, locatorProvider);
    }

    @Override
    protected Object[] getProperties(IModelMethod method) {
      // Registration keys are ignored. Only the methods whose graphs contain the registering calls
      // are kept, without duplicates and in first-seen order. Example: {"a": {call in M, call in
      // M}, "b": {call in N}} gives [M, N], and a null map gives an empty array.
      Map<String, Set<IMethodCall>> methods = _handlersMap.getHandlerRegistrations(method);
      Set<IModelMethod> registrations = new LinkedHashSet<IModelMethod>();
      if (methods != null) {
        for (Map.Entry<String, Set<IMethodCall>> entry : methods.entrySet()) {
          for (IMethodCall call : entry.getValue()) {
            registrations.add(call.getCfg().getMethod());
          }
        }
      }
      return registrations.toArray(new IModelMethod[registrations.size()]);
    }
  }
}
