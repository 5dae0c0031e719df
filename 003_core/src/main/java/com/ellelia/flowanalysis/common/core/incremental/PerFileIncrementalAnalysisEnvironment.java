/*
 * Drives per-input incremental analysis: for each analysed input it opens caches in that input's
 * own directory, forwards method start and finish events to a data repository, and writes the new
 * data back when the input ends. The nested listener is the entry point. enforceInputStarted calls
 * initFrom, the enforcer callbacks forward to the repository, and enforceInputFinished saves the
 * data and drops the per-input repository, serializer and class policy. Tracker data is written to
 * a tmp subdirectory and copied over the cache only when the run was not cancelled. Two coverage
 * collectors split the work: one gathers data for the current hot spot and is merged into the main
 * one when that hot spot ends.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap;
import com.ellelia.flowanalysis.common.core.ruleengine.IRuleEnforcingListener;
import com.ellelia.flowanalysis.common.core.ruleengine.RuleEnforcingListener;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.util.IOUtil;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;
import java.io.IOException;

public class PerFileIncrementalAnalysisEnvironment extends IncrementalAnalysisEnvironment{

  /**
   * Builds what lives across inputs: the repository group from the factory, the listener, and two
   * trackers of each kind over the same call graph, handlers map and terminators map, one set per
   * coverage collector. Storage is attached to the trackers later, per input, in initFrom.
   */
  public PerFileIncrementalAnalysisEnvironment( final String toolId,
                                                final String toolVersion,
                                                final IIncrementalAnalysisToolsFactory factory,
                                                final IMethodCallGraph methodCallGraph,
                                                final ITerminatorsMap terminatorsMap,
                                                final IHandlersMap handlersMap,
                                                final IExceptionsFinder exceptionsFinder ){
    super( exceptionsFinder );
    
    _toolId = toolId;
    _toolVersion = toolVersion;
    _incrementalFactory = factory;
    _graphsRepositoryGroup = _incrementalFactory.createRepositoryGroup();
    _ruleEnforcingListener = new IncrementalRuleEnforcingListener();

    _methodCallTracker = new MethodCallsTracker( methodCallGraph );
    _mainMethodCallTracker = new MethodCallsTracker( methodCallGraph );
    _handlersMapTracker = new HandlersMapTracker( handlersMap );
    _mainHandlersMapTracker = new HandlersMapTracker( handlersMap );
    _terminatorsMapTracker = new TerminatorsMapTracker( terminatorsMap );
    _mainTerminatorsMapTracker = new TerminatorsMapTracker( terminatorsMap );

    // Each collector is wired to its own method call, handler and terminator trackers.
    _coverageCollector = new CoverageCollector();
    _coverageCollector.setMethodCallsTracker( _methodCallTracker );
    _coverageCollector.setHandlersMapTracker( _handlersMapTracker );
    _coverageCollector.setTerminatorsMapTracker( _terminatorsMapTracker );
    _mainCoverageCollector = new CoverageCollector();
    _mainCoverageCollector.setMethodCallsTracker( _mainMethodCallTracker );
    _mainCoverageCollector.setHandlersMapTracker( _mainHandlersMapTracker );
    _mainCoverageCollector.setTerminatorsMapTracker( _mainTerminatorsMapTracker );
  }

  @Override
  public IRuleEnforcingListener getRuleEnforcerListener(){
    return _ruleEnforcingListener;
  }

  @Override
  public CfgDataRepository getCfgDataRepository(){
    return _cfgDataRepository;
  }

  @Override
  public CoverageCollector getCoverageCollector(){
    return _coverageCollector;
  }

  @Override
  protected PathElementsSerializer getPathElementsSerializer(){
    return _pathElementsSerializer;
  }

  /**
   * Closes the long-lived repository group; the per-input caches are handled by the listener.
   */
  @Override
  public void close(){
    _graphsRepositoryGroup.close();
  }

  /**
   * Opens all caches for one input directory. The tmp subdirectory is emptied or created first, so
   * leftovers from an earlier unfinished run are not copied in later. The class policy is built
   * before the path elements serializer and the element serializer that use it. The data
   * repository comes last and is given the same policy for its hotspots file.
   */
  private void initFrom( final File dir ) throws IOException, ClassNotFoundException{
    File tmpDir = new File( dir, _TMP_DIR_NAME );
    if( tmpDir.exists() ){
      IOUtil.emptyDirectory( tmpDir );
    } else{
      tmpDir.mkdirs();
    }

    // Existing cache data is read through the group on dir, while the group on tmpDir takes this
    // run's writes; the repository factory gets both.
    JcsRepositoryGroup repositoryGroup = new JcsRepositoryGroup( _toolId, _toolVersion, dir );
    JcsRepositoryGroup tmpRepositoryGroup = new JcsRepositoryGroup( _toolId, _toolVersion, tmpDir );
    JcsRepositoryFactory repositoryFactory = new JcsRepositoryFactory( repositoryGroup, tmpRepositoryGroup );

    // The same group is passed for reading and writing, so the classes file is loaded from dir and
    // saved back to dir.
    _classSerializationPolicy = 
      new PersistentClassSerializationPolicy( _incrementalFactory.getClass().getClassLoader(), repositoryGroup, repositoryGroup );
    _pathElementsSerializer = new PathElementsSerializer( _graphsRepositoryGroup.getGraphsRepository(), 
                                                          _classSerializationPolicy );
    ElementSerializer elementSerializer = new ElementSerializer( _graphsRepositoryGroup.getLanguageSerializationPolicy(), _classSerializationPolicy );

    // Each of the six trackers gets its own storage object, though they all share the factory,
    // serializer and method locator provider.
    _methodCallTracker.attach( new MethodCallsStorage( repositoryFactory, 
                                                       elementSerializer, 
                                                       _graphsRepositoryGroup.getMethodLocatorProvider() ) );
    _mainMethodCallTracker.attach( new MethodCallsStorage( repositoryFactory, 
                                                           elementSerializer, 
                                                           _graphsRepositoryGroup.getMethodLocatorProvider() ) );
    _handlersMapTracker.attach( new HandlersMapStorage( repositoryFactory, 
                                                        elementSerializer, 
                                                        _graphsRepositoryGroup.getMethodLocatorProvider() ) );
    _mainHandlersMapTracker.attach( new HandlersMapStorage( repositoryFactory, 
                                                            elementSerializer, 
                                                            _graphsRepositoryGroup.getMethodLocatorProvider() ) );
    _terminatorsMapTracker.attach( new TerminatorsMapStorage( repositoryFactory, 
                                                              elementSerializer, 
                                                              _graphsRepositoryGroup.getMethodLocatorProvider() ) );
    _mainTerminatorsMapTracker.attach( new TerminatorsMapStorage( repositoryFactory, 
                                                                  elementSerializer, 
                                                                  _graphsRepositoryGroup.getMethodLocatorProvider() ) );
    
    _cfgDataRepository = new PerFileCfgDataRepository( _graphsRepositoryGroup.getLanguageSerializationPolicy(), 
                                                       _pathElementsSerializer );
    _cfgDataRepository.initFrom( dir, _classSerializationPolicy );
  }


  private class IncrementalRuleEnforcingListener extends RuleEnforcingListener{

    @Override
    public void enforceInputStarted( final ITestableInput input, final int totalCount, final IProgressMonitor monitor ){
      _ENFORCE_INPUT_STARTED_METER.start();
      try{
        File dir = _incrementalFactory.getPerFileCacheDir( input );
        try{
          initFrom( dir );
        } catch( Exception ex ){
          Logger.INSTANCE.warn( "Can't initialize incremental caches, cleanup the caches folder for " + input, ex );
          _coverageCollector.close();
          try{
            IOUtil.emptyDirectory( dir );
            initFrom( dir );
          } catch( Exception ex2 ){
            Logger.INSTANCE.warn( "Can't initialize incremental analysis with empty caches for " + input, ex2 );
            _coverageCollector.close();
            // The input is then analysed without incremental data: nothing is read or saved for it.
            _cfgDataRepository = null;
          }
        }
      } finally{
        _ENFORCE_INPUT_STARTED_METER.stop();
      }
    }

    @Override
    public void enforceInputFinished( final ITestableInput input, final IProgressMonitor monitor ){
      _ENFORCE_INPUT_FINISHED_METER.start();
      try{
        // The directory is looked up again for the same input, so the factory has to return the
        // same directory here as in enforceInputStarted.
        File dir = _incrementalFactory.getPerFileCacheDir( input );
        File tmpDir = new File( dir, _TMP_DIR_NAME );
  
        _coverageCollector.close();
        // A cancelled run, or an input whose caches could not be opened, keeps the old cache
        // untouched; its tmp writes are discarded below.
        if( !monitor.isCanceled() && _cfgDataRepository != null ){
          try{
            // The copy runs first; if it throws, neither the hotspots file nor the class
            // descriptors are written, and dir keeps its old ones.
            FileUtil.recursiveCopy( tmpDir, dir );
            _cfgDataRepository.saveTo( dir, _classSerializationPolicy );
            _classSerializationPolicy.save();
          } catch( IOException e ){
            Logger.INSTANCE.warn( "Can't copy directory " + tmpDir + " to " + dir
                                  + ". Can't save incremental data.", e );
          }
        }
        // Per-input state is cleared so it cannot leak into the next input; enforcer callbacks
        // before the next start find no repository and do nothing.
        _cfgDataRepository = null;
        _classSerializationPolicy = null;
        _pathElementsSerializer = null;
  
        // Runs on every path, cancelled or not, so the next input's initFrom finds no leftover tmp
        // data.
        IOUtil.recursivelyRemove( tmpDir );
      } finally{
        _ENFORCE_INPUT_FINISHED_METER.stop();
      }
    }

    @Override
    public void enforcerStarted( final IMethodCfg graph, final IRuleEnforcer[] rules, final IProgressMonitor monitor ){
      if( _cfgDataRepository != null ){
        _cfgDataRepository.onMethodAnalysisStarted( graph, rules );
      }
    }

    @Override
    public void enforcerFinished( final IMethodCfg graph, final IRuleEnforcer[] rules ){
      if( _cfgDataRepository != null ){
        _cfgDataRepository.onMethodAnalysisFinished( graph, rules );
      }
    }

  }
  

  private final String                        _toolId;
  private final String                        _toolVersion;
  /**
   * Created once in the constructor and closed only by close(); unlike the per-input fields, it
   * outlives every input.
   */
  private final RepositoryGroup               _graphsRepositoryGroup;
  private final IIncrementalAnalysisToolsFactory _incrementalFactory;
  private final IRuleEnforcingListener        _ruleEnforcingListener;
  
  /**
   * Holds data for the current hot spot only; it is reset when a hot spot is found and again after
   * its data is merged into the main collector.
   */
  private final CoverageCollector             _coverageCollector;
  /**
   * Receives merged results in hotSpotAnalysisFinished and is returned by getMainCoverageCollector.
   */
  private CoverageCollector _mainCoverageCollector;
  private final MethodCallsTracker            _methodCallTracker;
  private final MethodCallsTracker _mainMethodCallTracker;
  private final HandlersMapTracker            _handlersMapTracker;
  private final HandlersMapTracker            _mainHandlersMapTracker;
  private final TerminatorsMapTracker _terminatorsMapTracker;
  private final TerminatorsMapTracker _mainTerminatorsMapTracker;
  /**
   * Per-input state set in initFrom and nulled in enforceInputFinished; the repository is also
   * nulled when both init attempts fail.
   */
  private PerFileCfgDataRepository      _cfgDataRepository;
  private IClassSerializationPolicy           _classSerializationPolicy;
  private PathElementsSerializer              _pathElementsSerializer;
  
  /**
   * Subdirectory inside each input's cache directory that receives this run's writes before they
   * are copied up into it.
   */
  private static final String                 _TMP_DIR_NAME = "tmp"; //$NON-NLS-1$

  private static final PerformanceMeter _ENFORCE_INPUT_STARTED_METER =
    UProfiler.getMeter( "PerFileIncrementalAnalysisEnvironment.enforceInputStarted" ); //$NON-NLS-1$
  private static final PerformanceMeter _ENFORCE_INPUT_FINISHED_METER = 
    UProfiler.getMeter( "PerFileIncrementalAnalysisEnvironment.enforceInputFinished" ); //$NON-NLS-1$
  
  @Override
  public CoverageCollector getMainCoverageCollector(){
    return _mainCoverageCollector;
  }
  
  @Override
  public void hotSpotFound(){
    _coverageCollector.reset();
  }
  
  @Override
  public void hotSpotAnalysisFinished(){
    _mainCoverageCollector.merge( _coverageCollector );
    _coverageCollector.reset();
  }
  
}
