package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.CallTarget;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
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
 * Builder of {@link InMemoryMethodCallGraph}, the graph of calls held in memory.
 */
public class InMemoryMethodCallGraphBuilder extends MethodCallGraphBuilder {
   /**
    * Map from method to calls to this method. After initializing its values are moved to arrays in
    * the map passed to the resulting graph and this field will be set to <code>null</code>.
    */
   private LinkedValuesMultiMap<IModelMethod, IMethodCall> _initialCallsMap = null ;

   /**
    * The same as {@link #_initialCallsMap} but the calls are mapped to methods containing them.
    * After initializing its values are moved to arrays in the map passed to the resulting graph.
    */
   private LinkedValuesMultiMap<IModelMethod, IModelMethod> _initialMethodsCallingMethodMap = null;

   /**
    * List of all virtual calls, cleared after calculating all the possible
    * targets of them.
    */
   private ArrayList<IMethodCall> _virtualCalls = null;


   /**
    * Result of the method call graph build procedure.
    */
   private InMemoryMethodCallGraph _result = null ;


   /**
    * Create new InMemoryMethodCallGraphBuilder
    * @param languageElementComparator see
    * {@link MethodCallGraph#_languageElementComparator}.
    */
   public InMemoryMethodCallGraphBuilder( IObjectComparator languageElementComparator ) {
      super( languageElementComparator );
   }
   
   @Override
   public IMethodCallGraph getMethodCallGraph() {
      return _result;
   }
   
   @Override
   public void preInitialize( IParasoftServiceContext serviceContext, 
                              IProgressMonitor progressMonitor ) throws InitializationFailedException {
      // Created fresh each time preInitialize runs, so every analysis run starts with empty maps.
      // 500 is only the initial capacity.
      _initialCallsMap = new LinkedValuesMultiMap<IModelMethod, IMethodCall>(500);
      _initialMethodsCallingMethodMap = new LinkedValuesMultiMap<IModelMethod, IModelMethod>(500);
      _virtualCalls = new ArrayList<IMethodCall>();
      // Super is called after the maps exist, because the super phase may already record calls
      // through addMethodCall or rememberVirtualCall.
      super.preInitialize( serviceContext, progressMonitor );
   }

   @Override
   public void postInitialize(IProgressMonitor progressMonitor) throws InitializationFailedException {
      _postInitializePerformanceMeter.start();
      
      // Super runs before the graph is created because _shallowSubtypesMap and the other inherited
      // state must be complete first. Virtual call targets are resolved from that state.
      super.postInitialize( progressMonitor );
      
      _result = new InMemoryMethodCallGraph( _languageElementComparator, _shallowSubtypesMap );
      
      // Process virtual method calls: register the call for every method it can target
      for (IMethodCall methodCall : _virtualCalls) {
         // Add all possible method calls to this method
         CallTarget target = new CallTarget( methodCall );
         // Virtual calls are resolved only now, when the subtype map is full. Every override that
         // the call may reach is recorded as a caller relation, so one call can appear under
         // several methods.
         IModelMethod[] aOverridingMethods = _result.getPossibleCallTargets( target );
         for ( int i = 0; i < aOverridingMethods.length; i++ ) {
            IModelMethod examinedMethod = aOverridingMethods[i];
            addMethodCall(methodCall, examinedMethod);
         }
      }
      // The list is dropped so its memory can be reclaimed; any later rememberVirtualCall would
      // throw.
      _virtualCalls = null ;

      Map<IModelMethod, IMethodCall[]> callsMap = new HashMap<IModelMethod, IMethodCall[]>( _initialCallsMap.size() );
      // This turns each method's linked set of calls into an array in callsMap.
      UCollection.moveSetsToArrays( _initialCallsMap, callsMap, IMethodCall.class );
      Map<IModelMethod, IModelMethod[]> methodsCallingMethodMap = new HashMap<IModelMethod, IModelMethod[]>( _initialMethodsCallingMethodMap.size() );
      UCollection.moveSetsToArrays( _initialMethodsCallingMethodMap, methodsCallingMethodMap, IModelMethod.class );
      _result.initCallsMap( callsMap, methodsCallingMethodMap );
      // Only the first map is set to null here. _initialMethodsCallingMethodMap keeps its reference until the
      // next preInitialize replaces it.
      _initialCallsMap = null;
      
      _postInitializePerformanceMeter.stop();
   }

   @Override
   protected void addMethodCall( IMethodCall methodCall, IModelMethod targetMethod ) {
      // Both maps are filled in the same call, so a method has the same key in the call map and in
      // the caller-method map.
      _initialCallsMap.add( targetMethod, methodCall );
      // The calling method is taken from the call's own control flow graph.
      _initialMethodsCallingMethodMap.add( targetMethod, methodCall.getCfg().getMethod() );
   }

   @Override
   protected void rememberVirtualCall( IMethodCall methodCall ) {
      // The call is kept until postInitialize, when its possible targets are known. It is valid
      // only between preInitialize and postInitialize.
      _virtualCalls.add( methodCall );
   }
}
