/*
 * Wraps an IMethodCallGraph and records which methods the analysis asks about while passing every
 * query through unchanged: a method whose callers are requested is recorded as exited, and the
 * target of a call-target query as virtual. getCollectedData turns both sets into a
 * MethodCallsData and stores it, and shouldRerunAnalysis asks the storage whether stored
 * properties of given methods changed; both need a storage attached first. Sets from other
 * trackers or stored data can be merged in, and close clears the sets and closes the storage.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for tracking method calls and saving collected information to the
 * incremental analysis cache. It collects information about possible virtual method calls and
 * exited methods and stores it in the attached {@link MethodCallsStorage}. <br>
 * <br>
 * NOTE: If a storage is different from <code>null</code>, {@link #close()} will close it.
 */
final class MethodCallsTracker implements IMethodCallGraph {

  private final IMethodCallGraph _decorated;
  /**
   * Insertion-ordered sets drop repeat queries and keep first-query order, which carries into the
   * collected arrays.
   */
  private final Set<IModelMethod> _virtualMethods = new LinkedHashSet<>();
  private final Set<IModelMethod> _exitedMethods = new LinkedHashSet<>();
  /**
   * Null until attach is called; the one-argument constructor leaves it unset.
   */
  private MethodCallsStorage _storage;
  /**
   * Repeat the names declared in MethodCallsStorage.
   */
  public static final String VIRTUAL_METHODS_STORAGE_NAME = "virtualmethods";
  public static final String EXITED_METHODS_STORAGE_NAME = "exitedmethods";

  MethodCallsTracker( 
      IMethodCallGraph decoratedMethodCallGraph) {
    _decorated = decoratedMethodCallGraph;
  }

  MethodCallsTracker(JcsRepositoryFactory repositoryFactory, ElementSerializer serializer,
      IPersistentLocatorProvider locatorProvider, 
      IMethodCallGraph decoratedMethodCallGraph) throws IOException {
    this( decoratedMethodCallGraph);
    attach( new MethodCallsStorage( repositoryFactory, serializer, locatorProvider));
  }

  public void attach( MethodCallsStorage storage) {
    // The storage gets the undecorated graph, so property lookups during store do not feed back
    // into these sets.
    _storage = storage;
    _storage.setMethodCallGraph( _decorated);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph#getMethodCallsToMethod(com.
   * parasoft.flowanalysis.common.language.IModelMethod)
   */
  @Override
  public List<IMethodCall> getMethodCallsToMethod( IModelMethod method) {
    // Asking for calls to a method records it as exited, just as getMethodsCallingMethod does.
    _exitedMethods.add( method);
    return _decorated.getMethodCallsToMethod( method);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph#getMethodsCallingMethod(com
   * .parasoft.flowanalysis.common.language.IModelMethod)
   */
  @Override
  public IModelMethod[] getMethodsCallingMethod( IModelMethod method) {
    _exitedMethods.add( method);
    return _decorated.getMethodsCallingMethod( method);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph#getPossibleCallTargets(com.
   * parasoft.flowanalysis.common.cfg.element.IMethodCall)
   */
  @Override
  public IModelMethod[] getPossibleCallTargets( IMethodCall methodCall) {
    // Only the call's target method is recorded; the resolved targets come straight from the
    // wrapped graph.
    _virtualMethods.add( methodCall.getTargetMethod());
    return _decorated.getPossibleCallTargets( methodCall);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph#getPossibleCallTargets(com.
   * parasoft.flowanalysis.common.cfg.element.CallTarget)
   */
  @Override
  public IModelMethod[] getPossibleCallTargets( CallTarget target) {
    _virtualMethods.add( target.getMethod());
    return _decorated.getPossibleCallTargets( target);
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph#getMethods()
   */
  @Override
  public List<IModelMethod> getMethods() {
    // Listing all methods is not supported by this wrapper and always throws.
    throw new UnsupportedOperationException();
  }

  public MethodCallsData getCollectedData() {
    // Also stores the data, so each call writes the current sets to the storage.
    MethodCallsData result = new MethodCallsData( getVirtualMethods(), getExitedMethods());
    _storage.store( result);
    return result;
  }

  public boolean shouldRerunAnalysis( MethodCallsData data) {
    return _storage.shouldRerunAnalysis( data);
  }

  public void close() {
    // The sets are cleared on every call, but the storage is closed only once because the field is
    // set to null afterwards.
    clear();
    if (_storage != null) {
      _storage.close();
      _storage = null;
    }
  }

  public void clear() {
    _virtualMethods.clear();
    _exitedMethods.clear();
  }

  private IModelMethod[] getVirtualMethods() {
    return UModelMethod.toArray( _virtualMethods);
  }

  private IModelMethod[] getExitedMethods() {
    return UModelMethod.toArray( _exitedMethods);
  }

  public void merge( MethodCallsTracker other) {
    // Union of both sets; methods already present keep their earlier position.
    _virtualMethods.addAll( other._virtualMethods);
    _exitedMethods.addAll( other._exitedMethods);
  }

  public void merge( MethodCallsData other) {
    _virtualMethods.addAll( Arrays.asList( other.getVirtualMethods()));
    _exitedMethods.addAll( Arrays.asList( other.getExitedMethods()));
  }
}
