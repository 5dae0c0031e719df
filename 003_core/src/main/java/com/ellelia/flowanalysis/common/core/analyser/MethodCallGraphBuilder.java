/*
 * Pre-analysis pass run over each method CFG. It records direct supertype-to-subtype edges for
 * each method's declaring type, at most once per type, and routes each call: virtual calls go to
 * rememberVirtualCall, and non-virtual calls whose target has a CFG go to addMethodCall.
 * Subclasses build the actual graph from those hooks and expose it through getMethodCallGraph.
 * postInitialize clears the visited-type set once all graphs are analyzed. dumpPreanalysisData
 * writes the call, caller and shallow subtype maps in sorted form.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelMethod;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.collections.LinkedMultiMapWithComparator;
import com.ellelia.flowanalysis.common.util.collections.MultiMap;
import com.ellelia.flowanalysis.common.util.collections.SetWithComparator;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MethodCallGraphBuilder implements IPreAnalyseLogic2 {

  protected final IObjectComparator _languageElementComparator;
  /**
   * Keys are supertypes, values are their direct subtypes seen during analysis. Subclasses can
   * hand this map to MethodCallGraph.
   */
  protected final MultiMap<IModelType, IModelType> _shallowSubtypesMap;

  private final Set<IModelType> _visitedTypes;

  /**
   * The meter name is taken from the concrete subclass, not from this class.
   */
  protected final PerformanceMeter _postInitializePerformanceMeter = UProfiler
    .getImportantMeter( getClass().getSimpleName() + ".postInitialize" );

  protected MethodCallGraphBuilder( IObjectComparator languageElementComparator ) {
    _languageElementComparator = languageElementComparator;
    _shallowSubtypesMap =
      (MultiMap)new LinkedMultiMapWithComparator( languageElementComparator, _INITIAL_MAP_SIZE );
    // Membership uses the language comparator, matching the subtype map's keys.
    _visitedTypes = new SetWithComparator<IModelType>( new HashSet<IModelType>(), languageElementComparator );
  }

  /**
   * No preparation is needed before graphs arrive.
   */
  @Override
  public void preInitialize( IParasoftServiceContext ctx, IProgressMonitor monitor )
    throws InitializationFailedException
  {}

  @Override
  public void analyzeGraph( IMethodCfg graph, IProgressMonitor progressMonitor )
    throws InitializationFailedException
  {
    // A method with no declaring type still has its calls processed.
    IModelType type = graph.getMethod().getDeclaringType();
    if( type != null ) {
      processType( type );
    }

    for( IControlFlowElement cfe : graph ) {
      if( cfe instanceof IMethodCall ) {
        processMethodCall( (IMethodCall)cfe );
      }
    }
  }

  @Override
  public void postInitialize( IProgressMonitor progressMonitor ) throws InitializationFailedException {
    // visited types are only needed while building the shallow subtypes map
    _visitedTypes.clear();
  }

  public abstract IMethodCallGraph getMethodCallGraph();

  protected abstract void addMethodCall( IMethodCall methodCall, IModelMethod method );

  protected abstract void rememberVirtualCall( IMethodCall methodCall );

  /**
   * Checks if CFG is available for this method.
   */
  private boolean isCfgAvailable( IModelMethod targetMethod ) {
    if( UModelMethod.isBodyless( targetMethod ) ) {
      return false;
    }
    return Configuration.getScopedMethodInfoProvider().getMethodInfo( targetMethod ).getCfgIdentifiers().length > 0;
  }

  private void processMethodCall( IMethodCall methodCall ) {
    // flag 16 marks a virtual call
    if( UControlFlowElement.checkFlag( methodCall, UCfeFlags.CALL_VIRTUAL ) ) {
      rememberVirtualCall( methodCall );
    } else {
      // A non-virtual call whose target has no CFG reaches neither hook and is dropped.
      IModelMethod targetMethod = methodCall.getTargetMethod();
      if( isCfgAvailable( targetMethod ) ) {
        addMethodCall( methodCall, targetMethod );
      }
    }
  }

  private void processType( IModelType type ) {
    if( _visitedTypes.contains( type ) ) {
      return; // type already processed
    }
    _visitedTypes.add( type );
    // Only direct supertypes are recorded; deeper ancestry is expanded later by
    // MethodCallGraph.getSubtypes.
    IModelType[] superTypes = type.getSupertypes();

    // build shallow subtypes map
    if( superTypes != null ) {
      for( IModelType supertype : superTypes ) {
        _shallowSubtypesMap.add( supertype, type );
      }
    }
  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    // Must be paired with endDumpingAnalyser below.
    dumper.startDumpingAnalyser( "MethodCallGraphBuilder_results" );

    // Lists and sets are converted to arrays before sortAndDumpMap.
    Map<IModelMethod, IMethodCall[]> methodCallsMap = new HashMap<IModelMethod, IMethodCall[]>();
    IMethodCallGraph callGraph = getMethodCallGraph();
    for( IModelMethod method : callGraph.getMethods() ) {
      List<IMethodCall> methodCalls = callGraph.getMethodCallsToMethod( method );
      methodCallsMap.put( method, methodCalls.toArray( new IMethodCall[methodCalls.size()] ) );
    }
    dumper.sortAndDumpMap( methodCallsMap, "Method_calls_map" ); //$NON-NLS-1$

    Map<IModelMethod, IModelMethod[]> methodCallingMap = new HashMap<IModelMethod, IModelMethod[]>();
    for( IModelMethod method : callGraph.getMethods() ) {
      methodCallingMap.put( method, callGraph.getMethodsCallingMethod( method ) );
    }
    dumper.sortAndDumpMap( methodCallingMap, "Method_calling_map" ); //$NON-NLS-1$

    Map<IModelType, IModelType[]> shallowSubtypesMap = new HashMap<IModelType, IModelType[]>();
    Set<IModelType> subtypes;
    for( Map.Entry<IModelType, Set<IModelType>> entry : _shallowSubtypesMap.entrySet() ) {
      subtypes = entry.getValue();
      shallowSubtypesMap.put( entry.getKey(), subtypes.toArray( new IModelType[subtypes.size()] ) );
    }
    dumper.sortAndDumpMap( shallowSubtypesMap, "Shallow_subtypes_map" ); //$NON-NLS-1$

    dumper.endDumpingAnalyser();
  }

  /**
   * Initial size of MultiMaps
   */
  protected static final int _INITIAL_MAP_SIZE = 500;
}
