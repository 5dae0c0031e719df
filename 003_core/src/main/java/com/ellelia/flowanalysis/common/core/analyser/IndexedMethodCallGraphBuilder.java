/*
 * Builds an IndexedMethodCallGraph in phases. preInitialize creates the working collections.
 * Direct calls reported through addMethodCall and virtual calls reported through
 * rememberVirtualCall are recorded afterwards. postInitialize then resolves the virtual calls and
 * packs everything into arrays. Virtual calls are held back because their targets come from the
 * result graph's getPossibleCallTargets, and that graph is only created in postInitialize. For
 * each target method the builder keeps the call's CfeIdentifier and the method owning the calling
 * graph; getMethodCallGraph returns null until postInitialize has run.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.core.repository.CfeIdentifier;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.LinkedValuesMultiMap;
import com.ellelia.flowanalysis.common.util.collections.UCollection;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds an {@link IndexedMethodCallGraph} that maps methods to the calls which may invoke them.
 */
public class IndexedMethodCallGraphBuilder extends MethodCallGraphBuilder {

  private LinkedValuesMultiMap<IModelMethod, CfeIdentifier<IMethodCall>> _initialCallsMap = null;
  private LinkedValuesMultiMap<IModelMethod, IModelMethod> _initialMethodsCallingMethodMap = null;
  private ArrayList<VirtualCallInfo> _virtualCalls = null;
  private IndexedMethodCallGraph _result = null;

  /**
   * Holds what postInitialize needs to resolve a virtual call later: the call's identifier, its
   * CallTarget and the method making the call.
   */
  private static class VirtualCallInfo {
    public CfeIdentifier<IMethodCall> methodCall;
    public CallTarget callTarget;
    public IModelMethod callingMethod;
  }

  /**
   * Constructs the builder.
   *
   * @param languageElementComparator used to compare language elements.
   */
  public IndexedMethodCallGraphBuilder( IObjectComparator languageElementComparator ) {
    super( languageElementComparator );
  }

  @Override
  public void preInitialize( IParasoftServiceContext context,
                             IProgressMonitor mon ) throws InitializationFailedException {
    // The collections are created before delegating, so they exist for any hook invoked during the
    // superclass step. 500 is their initial capacity.
    _initialCallsMap = new LinkedValuesMultiMap<IModelMethod, CfeIdentifier<IMethodCall>>( 500 );
    _initialMethodsCallingMethodMap = new LinkedValuesMultiMap<IModelMethod, IModelMethod>( 500 );
    _virtualCalls = new ArrayList<VirtualCallInfo>();
    super.preInitialize( context, mon );
  }

  @Override
  public void postInitialize( IProgressMonitor progressMonitor ) throws InitializationFailedException {
    _postInitializePerformanceMeter.start();
    // The superclass runs first; the result graph is built afterwards from its comparator and
    // subtypes map.
    super.postInitialize( progressMonitor );
    _result = new IndexedMethodCallGraph( _languageElementComparator, _shallowSubtypesMap );
    for (VirtualCallInfo virtualCall : _virtualCalls) {
      CfeIdentifier<IMethodCall> methodCall = virtualCall.methodCall;
      // Every possible target gets both the call and its caller. For example, if the CallTarget
      // yields methods M1, M2 and M3, the call identifier and the calling method are added under
      // each of the three.
      IModelMethod[] aOverridingMethods = _result.getPossibleCallTargets( virtualCall.callTarget );
      for (int i = 0; i < aOverridingMethods.length; ++i) {
        IModelMethod examinedMethod = aOverridingMethods[i];
        _initialCallsMap.add( examinedMethod, methodCall );
        _initialMethodsCallingMethodMap.add( examinedMethod, virtualCall.callingMethod );
      }
    }
    // Released once resolved, so rememberVirtualCall must happen before postInitialize.
    _virtualCalls = null;

    // Sized to the number of keys. moveSetsToArrays converts each key's values into an array of
    // the given class.
    Map<IModelMethod, CfeIdentifier<IMethodCall>[]> callsMap = new HashMap<IModelMethod, CfeIdentifier<IMethodCall>[]>( _initialCallsMap.size() );
    Class<CfeIdentifier<IMethodCall>> clazz= (Class)CfeIdentifier.class;
    UCollection.<IModelMethod, CfeIdentifier<IMethodCall>>moveSetsToArrays( _initialCallsMap, callsMap, clazz );

    Map<IModelMethod, IModelMethod[]> methodsCallingMethodMap = new HashMap<IModelMethod, IModelMethod[]>( _initialMethodsCallingMethodMap.size() );
    UCollection.<IModelMethod, IModelMethod>moveSetsToArrays( _initialMethodsCallingMethodMap, methodsCallingMethodMap, IModelMethod.class );

    // _initialMethodsCallingMethodMap is not set to null here the way _initialCallsMap is below.
    _result.initCallsMap( callsMap, methodsCallingMethodMap );
    // addMethodCall also writes to this map, so direct calls must be reported before
    // postInitialize.
    _initialCallsMap = null;
    _postInitializePerformanceMeter.stop();
  }

  @Override
  public IMethodCallGraph getMethodCallGraph() {
    return _result;
  }

  @Override
  protected void addMethodCall( IMethodCall methodCall, IModelMethod targetMethod ) {
    _initialCallsMap.add( targetMethod, CfeIdentifier.get( methodCall ) );
    // The caller recorded is the method that owns the graph the call belongs to.
    _initialMethodsCallingMethodMap.add( targetMethod, methodCall.getCfg().getMethod() );
  }

  @Override
  protected void rememberVirtualCall( IMethodCall methodCall ) {
    VirtualCallInfo virtualCall = new VirtualCallInfo();
    virtualCall.methodCall = CfeIdentifier.get( methodCall );
    // The CallTarget is taken now, from the live call, since only the call's identifier is kept.
    virtualCall.callTarget = new CallTarget( methodCall );
    virtualCall.callingMethod = methodCall.getCfg().getMethod();
    _virtualCalls.add( virtualCall );
  }
}
