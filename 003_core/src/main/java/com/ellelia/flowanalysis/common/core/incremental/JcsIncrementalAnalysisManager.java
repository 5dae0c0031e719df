/*
 * Manages an incremental analysis cache kept as two on-disk JCS repository groups under the BD
 * cache directory: a read group holding the previous results and a write group, named with a
 * ".tmp" suffix, that receives this run's data. analysisStarted clears the write group, seeds it
 * with a copy of the read directory and builds the serialization policy, repository group,
 * repository factory and rule id provider that createIncrementalAnalysisEnvironment hands to each
 * environment. analysisFinished calls close, which releases those objects and then, on success,
 * moves the write directory's contents over the read directory through a backup directory, or on
 * failure clears the write group. If setup throws, a dummy manager is installed as the instance
 * and started in this one's place.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap;
import com.ellelia.flowanalysis.common.util.IOUtil;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.EmptyProgressMonitor;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class JcsIncrementalAnalysisManager extends IncrementalAnalysisManager {

  /**
   * Filled lazily by ensureRepositoryGroupsInitialized; the read group holds the cache kept from
   * earlier runs and the write group collects what the current analysis produces.
   */
  private JcsRepositoryGroup _readRepositoryGroup = null;
  private JcsRepositoryGroup _writeRepositoryGroup = null;
  /**
   * Built in analysisStarted over both groups and saved by updateIncrementalCache just before the
   * directory swap; close does not reset it.
   */
  private PersistentClassSerializationPolicy _classSerializationPolicy = null;
  /**
   * This field and the two below are built in analysisStarted, passed to every environment, and
   * set back to null by close.
   */
  private JcsRepositoryFactory _repositoryFactory = null;
  private RepositoryGroup _repositoryGroup = null;
  private RuleIdentifiersProvider _ruleIdProvider = null;

  protected JcsIncrementalAnalysisManager( boolean isGraphsSwappingEnabled) {
    super( isGraphsSwappingEnabled, false);
  }

  @Override
  public void analysisStarted( IParasoftServiceContext ctx, Collection<ITestableInput> testables) {
    _ANALYSIS_STARTED_METER.start();
    try {
      /*
       * The repository groups are initialized before the inner try block so that close(false,
       * EmptyProgressMonitor) in the catch block can rely on them.
       */
      ensureRepositoryGroupsInitialized();
      // Clearing first means the write group holds only the copy made below plus what this
      // analysis writes.
      _writeRepositoryGroup.clear();

      try {
        // On a first run there is no read directory, so the write group simply starts empty.
        if (_readRepositoryGroup.getDirectory().exists()) {
          copyDirectory( _readRepositoryGroup.getDirectory(), _writeRepositoryGroup.getDirectory());
        }
        IIncrementalAnalysisToolsFactory factory = FAExtensions.getIncrementalAnalysisToolsFactory();
        // The serialization policy is given the class loader that loaded the tools factory's
        // class.
        ClassLoader classLoader = factory.getClass().getClassLoader();
        _classSerializationPolicy = new PersistentClassSerializationPolicy( classLoader,
            _readRepositoryGroup, _writeRepositoryGroup);
        _repositoryGroup = factory.createRepositoryGroup();
        _repositoryFactory = new JcsRepositoryFactory( _readRepositoryGroup, _writeRepositoryGroup);
        _ruleIdProvider = new RuleIdentifiersProvider( _readRepositoryGroup, _writeRepositoryGroup);
      }
      catch (Throwable e) {
        // Any failure here, including an Error, is logged rather than thrown: a dummy manager
        // becomes the instance, gets the same start call, and this manager is closed as failed,
        // which clears its write group.
        Logger.INSTANCE.warn( e);
        setInstance( new DummyIncrementalAnalysisManager( FileUtil.getLocalStorageDir( ctx),
            isGraphsSwappingEnabled()));
        // following method has to be called also for dummy session
        getInstance().analysisStarted( ctx, testables);
        close( false, EmptyProgressMonitor.getInstance());
      }
    }
    finally {
      _ANALYSIS_STARTED_METER.stop();
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager#analysisFinished
   * (boolean, com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
  public void analysisFinished( boolean bSuccess, IProgressMonitor progressMonitor) {
    _ANALYSIS_FINISHED_METER.start();
    try {
      // The base class finishes first; only then does close release the repositories and, if
      // bSuccess is true, swap the write directory in as the new read cache.
      super.analysisFinished( bSuccess, progressMonitor);
      close(bSuccess, progressMonitor);
    }
    finally {
      _ANALYSIS_FINISHED_METER.stop();
    }
  }

  public JcsRepositoryGroup getReadGroup() {
    // Lazy initialization lets callers reach the read group before analysisStarted has run.
    ensureRepositoryGroupsInitialized();
    return _readRepositoryGroup;
  }

  @Override
  protected IIncrementalAnalysisEnvironment createIncrementalAnalysisEnvironment(IMethodCallGraph methodCallGraph,
      ITerminatorsMap terminatorsMap, IHandlersMap handlersMap, IExceptionsFinder exceptionsFinder) {
    // These are the objects built in analysisStarted; before that call, or after close has nulled
    // them, null is passed for the provider, group and factory.
    JcsIncrementalAnalysisEnvironment result = new JcsIncrementalAnalysisEnvironment( 
        _repositoryGroup, _repositoryFactory, _ruleIdProvider, _classSerializationPolicy, 
        methodCallGraph, terminatorsMap, handlersMap, exceptionsFinder);
    return result;
  }

  private void close( boolean success, IProgressMonitor progressMonitor) {
    // Resources are released before the directories are moved, so the files under them are no
    // longer in use by these objects when updateIncrementalCache runs.
    if ( _ruleIdProvider != null) {
      _ruleIdProvider.close();
      _ruleIdProvider = null;
    }
    IAggregatedGraphsRepository graphsRepository = getGraphsRepository();
    if ( graphsRepository != null) {
      graphsRepository.close();
    }
    if ( _repositoryGroup != null) {
      _repositoryGroup.close();
      _repositoryGroup = null;
    }
    // close must be called before updateIncrementalCache()
    _repositoryFactory = null;
    if ( success) {
      // Success keeps this run's data by making the write directory's contents the new read cache.
      updateIncrementalCache(); 
    }
    else {
      // the write repository group is discarded on failure
      _writeRepositoryGroup.clear();
    }
  }

  @Override
  public void compactCaches( IIncrementalAnalysisDataBundle readBundle,
      IIncrementalAnalysisDataBundle writeBundle, ClassLoader classLoader, IConsole console,
      Map<String, ICfgIdentifier[]> allCfgIds) {
    try {
      // Builds its own policy over the bundles' FA groups; updateIncrementalCache below still
      // saves this manager's _classSerializationPolicy field and swaps this manager's own read and
      // write groups, not the bundles'.
      IClassSerializationPolicy classSerializationPolicy = new PersistentClassSerializationPolicy(
          classLoader, readBundle.getFARepositoryGroup(), writeBundle.getFARepositoryGroup());
      CachesCompactor compactor = new CachesCompactor( readBundle, writeBundle,
          classSerializationPolicy);
      compactor.compactCaches( console, allCfgIds);
      updateIncrementalCache();
      // After the manager's cache, the graphs repository directories of the two bundles are
      // swapped the same way.
      updateDirectory( readBundle.getGraphsRepositoryGroup().getDirectory(),
          writeBundle.getGraphsRepositoryGroup().getDirectory());
    }
    catch (Throwable t) {
      // A compaction failure is only logged, leaving the caches in whatever state the steps above
      // reached.
      Logger.INSTANCE.warn( "Error when compacting incremental caches", t);
    }
  }

  /*
   * May get a call from analysisStarted()
   */
  private void ensureRepositoryGroupsInitialized() {
    // If either group is missing, both are recreated, so the pair always comes from the same calls
    // to getIncrementalCacheGroup.
    if ( _readRepositoryGroup == null || _writeRepositoryGroup == null) {
      _readRepositoryGroup = getIncrementalCacheGroup( null);
      _writeRepositoryGroup = getIncrementalCacheGroup( _WRITE_GROUP_SUFFIX);
    }
  }

  /**
   * Creates a {@link JcsRepositoryGroup}, emptying the cache directory first if a version file
   * exists in it.
   */
  public static JcsRepositoryGroup getIncrementalCacheGroup( String sSuffix) {
    final File bdcacheDirectory = getBdCacheDirectory();
    Logger.INSTANCE.debug( "BD cache dir: " + bdcacheDirectory.getAbsolutePath());
    // A version file directly in the BD cache directory causes the whole directory to be emptied,
    // including any existing group subdirectories.
    if ( JcsRepositoryGroup.getVersionFile( bdcacheDirectory).exists()) {
      IOUtils.emptyDirectory( bdcacheDirectory);
    }
    final String sToolId = FAGlobalProperties.INSTANCE.getToolId();
    final String sToolVersion = FAGlobalProperties.INSTANCE.getToolVersion();
    // The group directory is named by the tool id plus the suffix: for a tool id T, the read group
    // lives in T and the write group in T.tmp.
    return new JcsRepositoryGroup( sToolId, sToolVersion, new File( bdcacheDirectory, 
        (sSuffix != null) ? (sToolId + sSuffix) : sToolId));
  }



  private static void copyDirectory( File srcDir, File destDir) throws IOException {
    _COPY_DIRECTORY_METER.start();
    try {
      // Timed under the copyDirectory meter, including when the copy throws.
      FileUtil.recursiveCopy( srcDir, destDir);
    }
    finally {
      _COPY_DIRECTORY_METER.stop();
    }
  }

  /*
   * Replaces the old repository directory with the new one
   */
  private void updateIncrementalCache() {
    _UPDATE_CACHE_METER.start();
    try {
      // The policy is null when analysisStarted failed before creating it, in which case only the
      // directories are swapped.
      if ( _classSerializationPolicy != null) {
        _classSerializationPolicy.save();
      }
      File readRepositoryDirectory = _readRepositoryGroup.getDirectory();
      File writeRepositoryDirectory = _writeRepositoryGroup.getDirectory();
      updateDirectory( readRepositoryDirectory, writeRepositoryDirectory);
    }
    finally {
      _UPDATE_CACHE_METER.stop();
    }
  }

  private final void updateDirectory( File oldDir, File newDir) {
    // The backup sits beside oldDir, named oldDir's name plus ".bak"; a leftover one from an
    // earlier run is emptied before reuse.
    File backupDirectory = new File( oldDir.getParentFile(), oldDir.getName() + _BACKUP_DIR_SUFFIX);
    if ( backupDirectory.exists()) {
      IOUtils.emptyDirectory( backupDirectory);
    }
    backupDirectory.mkdir();
    try {
      try {
        // Phase one moves into the backup only those entries of oldDir that also exist in newDir.
        // For example, with oldDir holding a and b and newDir holding b and c, only b goes to the
        // backup, and after phase two oldDir holds a, the new b and c.
        moveFilesToDirectory( oldDir, backupDirectory, newDir);
      }
      catch (Throwable e) {
        Logger.INSTANCE.warn( e);
        // Nothing of newDir has moved yet, so restoring the backup returns oldDir to its earlier
        // state.
        recoverCache( oldDir, backupDirectory);
        return;
      }
      try {
        moveFilesToDirectory( newDir, oldDir);
      }
      catch (Throwable e) {
        Logger.INSTANCE.warn( e);
        // Phase two may have moved part of newDir in, so oldDir's top-level entries are deleted
        // before the backup is moved back.
        UIO.delete( oldDir.listFiles());
        recoverCache( oldDir, backupDirectory);
      }
    }
    finally {
      // Runs on every path, including the early return; the write group cleared is always this
      // manager's, even when compactCaches passed other directories.
      IOUtil.recursivelyRemove( backupDirectory);
      // this directory is cleared even if the process fails
      _writeRepositoryGroup.clear();
    }
  }

  private static void recoverCache( File cacheDir, File backupCacheDir) {
    // Moves the backup's contents back into cacheDir; if that fails, cacheDir is removed entirely
    // so no half-restored cache is left.
    Logger.INSTANCE.debug( "Unable to update incremental analysis cache - recovering to the previous state.");
    try {
      moveFilesToDirectory( backupCacheDir, cacheDir);
    }
    catch (Throwable e) {
      Logger.INSTANCE.warn( e);
      Logger.INSTANCE.debug( "Unable to recover incremental analysis cache. Cleaning the cache");
      // if there is an error then the cache directory is deleted
      IOUtil.recursivelyRemove( cacheDir);
    }
  }

  /**
   * Recursively moves each file into the matching relative path under destDirectory; directories
   * are walked rather than moved whole.
   */
  private static void moveFilesToDirectory( File srcDirectory, File destDirectory)
      throws IOException {
    File[] srcFiles = srcDirectory.listFiles();
    for (int i = 0; i < srcFiles.length; ++i) {
      File file = srcFiles[i];
      if ( file.isDirectory()) {
        moveFilesToDirectory( file, new File( destDirectory, file.getName()));
      }
      else {
        if ( file.exists()) {
          IOUtil.moveFileToDirectory( file, destDirectory);
        }
      }
    }
  }

  /**
   * Moves only entries whose name also exists at the same relative path under filterDirectory,
   * descending into the filter's matching subdirectory at each level.
   */
  private static void moveFilesToDirectory( File srcDirectory, File destDirectory,
      File filterDirectory) throws IOException {
    File[] srcFiles = srcDirectory.listFiles();
    for (int i = 0; i < srcFiles.length; ++i) {
      File file = srcFiles[i];
      if ( new File( filterDirectory, file.getName()).exists()) {
        if ( file.isDirectory()) {
          moveFilesToDirectory( file, new File( destDirectory, file.getName()), new File(
              filterDirectory, file.getName()));
        }
        else {
          IOUtil.moveFileToDirectory( file, destDirectory);
        }
      }
    }
  }

  /**
   * Suffix that separates the write group's directory from the read group's.
   */
  private static final String _WRITE_GROUP_SUFFIX = ".tmp"; 
  /**
   * Suffix of the sibling directory that holds replaced cache files while updateDirectory runs.
   */
  private static final String _BACKUP_DIR_SUFFIX = ".bak";

  /**
   * Profiler meters named after this class's simple name plus the timed method, for example
   * "JcsIncrementalAnalysisManager.copyDirectory".
   */
  private static final PerformanceMeter 
  _COPY_DIRECTORY_METER = UProfiler.getMeter( JcsIncrementalAnalysisManager.class.getSimpleName() + ".copyDirectory");
  private static final PerformanceMeter 
  _ANALYSIS_STARTED_METER = UProfiler.getMeter( JcsIncrementalAnalysisManager.class.getSimpleName() + ".analysisStarted");
  private static final PerformanceMeter 
  _ANALYSIS_FINISHED_METER = UProfiler.getMeter( JcsIncrementalAnalysisManager.class.getSimpleName() + ".analysisFinished");
  private static final PerformanceMeter 
  _UPDATE_CACHE_METER = UProfiler.getMeter( JcsIncrementalAnalysisManager.class.getSimpleName() + ".updateIncrementalCache");

}
