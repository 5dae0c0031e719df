/*
 * Copies the analysis caches that are still needed from a read bundle into a freshly cleared write
 * bundle. compactCaches clears the write FA group. For each entry of the passed map it copies
 * every listed CFG into the write graphs repository, then hands the entry to
 * JcsCfgDataRepository.compact. That call also gets lazily opened hotspot repositories, a set
 * shared across entries, and this compactor. Coverage passed to compactProperties is collected by
 * a composite properties compactor, which is saved when the run ends. isCompactCachesRequired
 * decides from an info file's modification time and global settings whether a run is due.
 */
package com.ellelia.flowanalysis.common.core.incremental;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.Messages;
import com.ellelia.flowanalysis.common.core.repository.GraphsRepository;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.repository.api.IClassSerializationPolicy;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.ElementSerializer;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryGroup;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class responsible for compacting caches: hotspots from Incremental Tools and properties from method properties
 * storages.
 */
public final class CachesCompactor {

  private final JcsRepositoryGroup _readFAGroup;
  private final JcsRepositoryGroup _writeFAGroup;
  private final GraphsRepository _readGraphsRepository;
  private final GraphsRepository _writeGraphsRepository;

  private final IIncrementalAnalysisToolsFactory _readFactory;
  private final IIncrementalAnalysisToolsFactory _writeFactory;
  private final IClassSerializationPolicy _classSerializationPolicy;

  /**
   * Assigned anew in each compactCaches run before any entry is processed; compactProperties
   * depends on it being set.
   */
  private CompositePropertiesStorageCompactor _propertiesCompactor;

  public CachesCompactor( IIncrementalAnalysisDataBundle readBundle,
                          IIncrementalAnalysisDataBundle writeBundle,
                          IClassSerializationPolicy classSerializationPolicy ) {
    _readFAGroup = readBundle.getFARepositoryGroup();
    _writeFAGroup = writeBundle.getFARepositoryGroup();
    _readGraphsRepository = readBundle.getGraphsRepository();
    _writeGraphsRepository = writeBundle.getGraphsRepository();
    _readFactory = readBundle.getIncrementalAnalysisToolsFactory();
    _writeFactory = writeBundle.getIncrementalAnalysisToolsFactory();
    _classSerializationPolicy = classSerializationPolicy;
  }

  /**
   * Any Throwable while reading or storing one CFG is only logged as a warning, so a single
   * unreadable graph does not stop the rest of the compaction.
   */
  private void copyCfg( ICfgIdentifier cfgId ) {
    try {
      IMethodCfg cfg = _readGraphsRepository.retrieve( cfgId );
      _writeGraphsRepository.store( cfg );
    } catch( Throwable t ) {
      Logger.INSTANCE.warn( "Cannot read CFG during compactization", t );
    }
  }

  /**
   * Compacts FA folder caches: hotspots and incremental tools caches.
   * 
   * @param console
   * @param allCfgIds
   * @throws IOException
   */
  public void compactCaches( IConsole console, Map<String, ICfgIdentifier[]> allCfgIds ) throws IOException {
    // The write group is emptied first, so after the run it holds only what this pass copies or
    // stores into it.
    _writeFAGroup.clear();
    try {
      COMPACT_CACHES_METER.start();
      console.writeln( Messages.CachesCompactor_COMPACTING );
      // The factory creates its own repository groups and, in saveAndClose, also closes the graphs
      // repositories taken from both bundles.
      PropertiesStorageCompactorFactory factory = new PropertiesStorageCompactorFactory(
          _readFAGroup, _writeFAGroup,
          _readGraphsRepository, _writeGraphsRepository,
          _classSerializationPolicy, _readFactory, _writeFactory );

      // A single set passed to every compact call in this run, so whatever one entry records in it
      // is visible to the entries after it.
      Set<ICfgIdentifier> iteratedSharedGraphs = new HashSet<>();
      int size = allCfgIds.size();
      try {

        _propertiesCompactor = factory.createPropertiesStorageCompactor();
        // Progress is printed when the integer percentage is at least five points above the last
        // printed value, and the start value of -1 makes the first threshold 4. With 40 entries,
        // count 1 gives 2 (skipped), count 2 gives 5 (printed), and the next line appears at count
        // 4 with 10. An empty map never enters the loop, so size zero is never a divisor.
        int oldPercents = -1;
        int count = 0;
        for( Map.Entry<String, ICfgIdentifier[]> entry : allCfgIds.entrySet() ) {
          count++;
          int percents = (count * 100 / size);
          if( percents >= (oldPercents + 5) ) {
            console.writeln( UFormat.format( Messages.CachesCompactor_COMPACTING_INCREMENTAL_CACHES, new Object[] { String.valueOf( percents ) } ), MessageSeverity.LOW );
            oldPercents = percents;
          }

          for( ICfgIdentifier cfgId : entry.getValue() ) {
            copyCfg( cfgId );
          }

          // Only IllegalStateException is caught per entry and logged. Any other failure leaves
          // the loop, but the finally block below still saves and closes everything.
          try {
            JcsCfgDataRepository.compact(
                entry.getKey(), entry.getValue(),
                factory.getReadHotspotsRepository(), factory.getWriteHotspotsRepository(),
                iteratedSharedGraphs, this );
          } catch( IllegalStateException e ) {
            Logger.INSTANCE.warn( UFormat.format( "Failed to perform compactization for {0}", new Object[] { entry.getKey() } ), e );
          }
        }
      } finally {
        _CLOSE_REPS_METER.start();
        try {
          // Runs on success and on failure, so all repositories are closed and whatever coverage
          // was collected so far is saved.
          factory.saveAndClose( _propertiesCompactor );
        } finally {
          _CLOSE_REPS_METER.stop();
        }
      }
    } finally {
      COMPACT_CACHES_METER.stop();
    }
  }

  /* package */void compactProperties( CfgIncrementalData data ) {
    // Forwards only the coverage of the passed data, relying on compactCaches having created
    // _propertiesCompactor beforehand.
    _propertiesCompactor.collectCoverage( data.getCoverage() );
  }

  private static long appendDays( long timeInMilis, int days ) {
    // Calendar.add on DATE moves by calendar days in the default time zone, so a day that spans a
    // daylight-saving change need not be exactly 24 hours.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis( timeInMilis );
    cal.add( Calendar.DATE, days );
    return cal.getTimeInMillis();
  }

  /**
   * Returns true if compaction is required based on compactization settings, based on the last modification time of the
   * passed info file.
   * 
   * @param compactizationInfoFile
   * @return
   */
  public static boolean isCompactCachesRequired( File compactizationInfoFile ) {
    // Any period below zero, including the -1 chosen when optimization is turned off, disables
    // compaction. A period of 0 makes the due time equal to the file's modification time.
    int compactPeriod = (FAGlobalProperties.INSTANCE.isIncrementalCachesOptimizationEnabled()
        ? FAGlobalProperties.INSTANCE.getIncrementalCachesOptimizationPeriod()
        : -1);
    if( compactPeriod < 0 ) {
      Logger.INSTANCE.debug( "CachesCompactor: disabled" );
      return false;
    }

    // A missing info file is created and the call returns false, so the first compaction comes at
    // least one period later. A failure to create the file is only logged.
    if( !compactizationInfoFile.exists() ) {
      Logger.INSTANCE.debug( "CachesCompactor: no info file yet, creating and leaving." );
      try {
        compactizationInfoFile.createNewFile(); // touch it
      } catch( IOException ioe ) { // NOPMD
        Logger.INSTANCE.warn( "CachesCompactor: cannot create info file", ioe );
      }
      return false;
    }

    // For example, a file last modified on day D with a period of 7 is due at D plus 7 days. Calls
    // before that return false; the first call after it touches the file and returns true, which
    // starts the next period.
    long timeToCompact = appendDays( compactizationInfoFile.lastModified(), compactPeriod );
    long currentTime = System.currentTimeMillis();
    Logger.INSTANCE.debug( "CachesCompactor: comparing (timeToCompact): " + timeToCompact + " vs. (current): " + currentTime );
    if( currentTime < timeToCompact ) {
      return false;
    } else { // time is up, update file time and continue
      compactizationInfoFile.setLastModified( System.currentTimeMillis() );
      return true;
    }
  }

  /**
   * Holds the repositories for one compaction run: the two repository groups from the tools
   * factories, their language policies, and hotspot repositories opened on demand. saveAndClose
   * releases all of them and leaves the graphs repository fields null.
   */
  private final static class PropertiesStorageCompactorFactory {

    private final JcsRepositoryGroup _readGroup;
    private final JcsRepositoryGroup _writeGroup;
    private final RepositoryGroup _readRepositoryGroup;
    private final RepositoryGroup _writeRepositoryGroup;
    private final ISerializationPolicy _readPolicy;
    private final ISerializationPolicy _writePolicy;
    private final IClassSerializationPolicy _classSerializationPolicy;
    private GraphsRepository _readGraphsRepository;
    private GraphsRepository _writeGraphsRepository;
    private JcsCfgDataRepository _readRepository = null;
    private JcsCfgDataRepository _writeRepository = null;

    PropertiesStorageCompactorFactory(
        JcsRepositoryGroup readGroup, JcsRepositoryGroup writeGroup,
        GraphsRepository readGraphsRepository, GraphsRepository writeGraphsRepository,
        IClassSerializationPolicy classSerializationPolicy,
        IIncrementalAnalysisToolsFactory readIncrementalAnalysisToolsFactory,
        IIncrementalAnalysisToolsFactory writeIncrementalAnalysisToolsFactory ) throws IOException {
      _readGroup = readGroup;
      _writeGroup = writeGroup;
      _classSerializationPolicy = classSerializationPolicy;
      _readRepositoryGroup = readIncrementalAnalysisToolsFactory.createRepositoryGroup();
      _writeRepositoryGroup = writeIncrementalAnalysisToolsFactory.createRepositoryGroup();
      _readGraphsRepository = readGraphsRepository;
      _writeGraphsRepository = writeGraphsRepository;
      _readPolicy = _readRepositoryGroup.getLanguageSerializationPolicy();
      _writePolicy = _writeRepositoryGroup.getLanguageSerializationPolicy();
    }

    CompositePropertiesStorageCompactor createPropertiesStorageCompactor() {
      return new CompositePropertiesStorageCompactor( _readRepositoryGroup, _writeRepositoryGroup );
    }

    void savePropertiesStorageCompactor( CompositePropertiesStorageCompactor compactor ) throws IOException {
      if( compactor != null ) {
        compactor.save( _readGroup, _writeGroup, _readPolicy, _writePolicy, _classSerializationPolicy );
      }
    }

    /**
     * Opened on the first request and reused for every later entry until saveAndClose closes it.
     * The write getter works the same way on the write group.
     */
    JcsCfgDataRepository getReadHotspotsRepository() throws IOException {
      if( _readRepository == null ) {
        _readRepository = createHotSpotsRepository( _readGroup, _readRepositoryGroup, _classSerializationPolicy );
      }
      return _readRepository;
    }

    JcsCfgDataRepository getWriteHotspotsRepository() throws IOException {
      if( _writeRepository == null ) {
        _writeRepository = createHotSpotsRepository( _writeGroup, _writeRepositoryGroup, _classSerializationPolicy );
      }
      return _writeRepository;
    }

    /**
     * The same FA group backs both the repository factory and the rule identifier provider. The
     * serializer combines the group's language policy with the class policy.
     */
    private static JcsCfgDataRepository createHotSpotsRepository( JcsRepositoryGroup group, RepositoryGroup repositoryGroup,
        IClassSerializationPolicy classSerializationPolicy ) throws IOException {
      JcsRepositoryFactory factory = new JcsRepositoryFactory( group, group );
      ElementSerializer serializer = new ElementSerializer( repositoryGroup.getLanguageSerializationPolicy(), classSerializationPolicy );
      RuleIdentifiersProvider ruleIdProvider = new RuleIdentifiersProvider( group, group );
      return new JcsCfgDataRepository( serializer, ruleIdProvider, factory, null );
    }

    /**
     * Hotspot repositories are closed only if they were opened, while graph repositories are
     * always closed. The properties compactor is saved before the repository groups close, and the
     * finally block closes both groups even when saving fails.
     */
    void saveAndClose( CompositePropertiesStorageCompactor properiesCompactor ) throws IOException {
      if( _readRepository != null ) {
        _readRepository.close();
        _readRepository = null;
      }
      if( _writeRepository != null ) {
        _writeRepository.close();
        _writeRepository = null;
      }

      _readGraphsRepository.close();
      _readGraphsRepository = null;
      _writeGraphsRepository.close();
      _writeGraphsRepository = null;

      try {
        if( properiesCompactor != null ) {
          savePropertiesStorageCompactor( properiesCompactor );
        }
      } finally {
        _readRepositoryGroup.close();
        _writeRepositoryGroup.close();
      }
    }
  }

  //////////////////////////////////////////////////////////////
  // Performance meters
  public final static PerformanceMeter COMPACT_CACHES_METER = UProfiler.getImportantMeter( "CachesCompactor.compact" );
  /**
   * Times only the final save-and-close step, which COMPACT_CACHES_METER also covers.
   */
  private final static PerformanceMeter _CLOSE_REPS_METER = UProfiler.getMeter( "CachesCompactor.closeRepositories" );
}
