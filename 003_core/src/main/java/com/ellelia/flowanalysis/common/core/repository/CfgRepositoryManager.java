package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.repository.ICfgRepository;
import com.ellelia.flowanalysis.common.cfg.repository.ISessionCfgRepository;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.language.JsonLangReader;
import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.flowanalysis.common.util.IJob;
import com.ellelia.flowanalysis.common.util.IterableUtil;
import com.ellelia.flowanalysis.common.util.Parallelizer;
import com.ellelia.flowanalysis.common.util.Worker;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class manages writable and multiple readable repositories. All classes which have to store
 * and read CFGs, should access repositories using this class.
 */
public class CfgRepositoryManager implements ICfgRepository {

  /**
   * Order matters: lookups return the first repository that has the data, so repositories added
   * earlier take precedence over later ones.
   */
  private List<ICfgRepository> _readRepositories = new ArrayList<ICfgRepository>();
  private ICfgRepository       _writeRepository  = null;

  /**
   * Adds read-only repository to manager. Repository is added to the list of readable repositories
   * if it is compatible with current tool version. This method can be called multiple times to add
   * more read-only repositories
   * 
   * @param repository - repository
   */
  public void addReadRepository(ICfgRepository repository) {
    if (repository.isRepositoryCompatible()) {
      _readRepositories.add(repository);
    } else {
      Logger.INSTANCE.warn("Repository version is not compatible with current tool, it will not be used.");
    }
  }

  /**
   * Adds read-write repository to manager. There can be only one read-write repository in a moment
   * (if this method would be called once again, first write repository would be changed by the
   * second, but it would be still available as a read repository). Additionally this repository is
   * added to the list of read repositories.
   * 
   * @param writeRepository - repository
   */
  public void addReadWriteRepository(ICfgRepository writeRepository) {
    // An incompatible write repository is reset rather than rejected, so it stays usable and is
    // still registered for reading and writing.
    if (!writeRepository.isRepositoryCompatible()) {
      Logger.INSTANCE.warn("Repository version is not compatible with current tool, it will be cleared.");
      writeRepository.reset();
    }

    // The write repository is also readable, so graphs stored in this session can be retrieved
    // through the same lookup loops.
    _readRepositories.add(writeRepository);
    _writeRepository = writeRepository;
  }

  @Override
  public void open() {
    // An IOException from one repository is logged and the rest are still opened; a failed
    // repository stays in the read list.
    for (ICfgRepository repository : _readRepositories) {
      try {
        repository.open();
      }
      catch (IOException e) {
        Logger.INSTANCE.error(e);
      }
    }
  }

  @Override
  public void close() {
    // Compactization is started only when a write repository has been added.
    if (_writeRepository != null) {
      _writeRepository.startCompactization();
    }
    for (ICfgRepository repository : _readRepositories) {
      repository.close();
    }
  }

  @Override
  public void reset() {
    for (ICfgRepository repository : _readRepositories) {
      repository.reset();
    }
  }

  @Override
  public void clearInMemoryData() {
    for (ICfgRepository repository : _readRepositories) {
      repository.clearInMemoryData();
    }
  }

  @Override
  public boolean isRepositoryFileRevisionMatching(IFileTestableInput testableInput) {
    // The manager holds no file revision of its own; callers use getRepositoryWithDataForInput to
    // find a matching member repository.
    return false; // it doesn't make sense for manager
  }

  /**
   * Gets the first read repository whose file revision matches given testable input.
   * 
   * @param testableInput - testable input
   * @param referenceFile - reference file
   * @return repository - matching repository, or null if there is none.
   */
  public ICfgRepository getRepositoryWithDataForInput(IFileTestableInput testableInput,
                                                      File referenceFile) {
    // Returns the earliest-added matching repository; referenceFile is not consulted.
    for (ICfgRepository repository : _readRepositories) {
      if (repository.isRepositoryFileRevisionMatching(testableInput)) {
        return repository;
      }
    }
    return null;
  }

  /**
   * Gets repository to which graphs will be written.
   * 
   * @return writable repository.
   */
  public ICfgRepository getWriteRepository() {
    return _writeRepository;
  }

  /**
   * Gets the list of read repositories.
   * 
   * @return _readRepositories - readable repositories.
   */
  public List<ICfgRepository> getReadRepositories() {
    // Returns the live list, so changes made by callers affect every later lookup.
    return _readRepositories;
  }

  /**
   * Read additional data from readable repositories, for example IDs and data during rules
   * execution.
   * 
   * @param scope - collection of files to read additionals data
   * @param context - test configuration context
   * @param singleThread - true to run in single thread mode
   * @param sAcceptedFiles - accepted file extensions
   * @param aggregatedGraphsRepository - repository which will contain read graphs for given files,
   * can be null if not needed.
   * @param console - console
   */
  public void readAdditionalRepositoriesData(final Collection<? extends IFileTestableInput> scope,
                                             final ITestConfigurationServiceContext context,
                                             boolean singleThread,
                                             final String sAcceptedFiles,
                                             IAggregatedGraphsRepository aggregatedGraphsRepository,
                                             IConsole console) {
    // A set, so several inputs sharing one file location yield one entry.
    Set<File> processedFiles = new HashSet<File>();
    for (IFileTestableInput input : scope) {
      processedFiles.add(input.getFileLocation());
    }

    List<IJob> additionalDataJobs = new ArrayList<IJob>();
    // Jobs from every read repository are gathered first so they can be timed and run together.
    for (ICfgRepository repository : getReadRepositories()) {
      additionalDataJobs.addAll(repository.getInitializationJobs(processedFiles,
                                                                 aggregatedGraphsRepository,
                                                                 console,
                                                                 sAcceptedFiles));
    }

    // The meter covers only job execution, not the gathering of jobs above.
    _IDS_READING_PM.start();
    if (!singleThread) {
      Parallelizer parallelizer =
        new Parallelizer(new IterableUtil.IteratorAdapter(additionalDataJobs.iterator()), new Worker(),
                         context);
      if (parallelizer != null) {
        parallelizer.run();
      }
    } else {
      // In single-thread mode jobs run in repository order; an exception from one job stops the
      // remaining jobs and leaves the meter running.
      for (IJob job : additionalDataJobs) {
        job.execute();
      }
    }
    _IDS_READING_PM.stop();
  }

  /*
   * Profiling of reading graphs identifiers.
   */
  private static final Profiler _IDS_READING_PROFILER       =
                                                              Profiler.getProfiler("Flow Analysis Profiler");
  /**
   * Static meter shared by all manager instances, so concurrent runs add to the same measurement.
   */
  private static PerformanceMeter _IDS_READING_PM               =
                                                                  _IDS_READING_PROFILER.getMeter(CfgRepositoryManager.class.getName(),
                                                                                                 "ReadingGraphsIdsProfiler");

  @Override
  public IMethodCfg retrieveCfg(ICfgIdentifier cfgId, JsonLangReader langReader) {
    // A null from one repository means it lacks this CFG; the search moves on to the next.
    for (ICfgRepository repository : _readRepositories) {
      IMethodCfg cfg = repository.retrieveCfg(cfgId, langReader);
      if (cfg != null) {
        return cfg;
      }
    }
    return null;
  }

  @Override
  public ICompactCfg retrieveCompactCfg(ICfgIdentifier cfgId, JsonLangReader langReader) {
    for (ICfgRepository repository : _readRepositories) {
      ICompactCfg cfg = repository.retrieveCompactCfg(cfgId, langReader);
      if (cfg != null) {
        return cfg;
      }
    }
    return null;
  }

  @Override
  public void storeCfgs(IFileTestableInput testableInput, Collection<IMethodCfg> graphs) {
    // Graphs are written only to the single write repository; read-only repositories are never
    // modified.
    if (_writeRepository != null) {
      _writeRepository.storeCfgs(testableInput, graphs);
    } else {
      Logger.INSTANCE.error("There is no writable repository!");
      Logger.INSTANCE.error("Graphs for file: " + testableInput.getFileLocation().getAbsolutePath() +
        "; won't be stored.");
    }
  }

  @Override
  public void readLanguageData(String modelElementKey, JsonLangReader langReader) {
    // Stops at the first repository after which the model element is present in the global
    // LanguageModelRepository; an element loaded before this call stops the loop after the first
    // repository.
    for (ICfgRepository repository : _readRepositories) {
      repository.readLanguageData(modelElementKey, langReader);
      if (LanguageModelRepository.retrieve(modelElementKey) != null) {
        break;
      }
    }
  }

  @Override
  public Collection<ICfgIdentifier> getAllCfgIds() {
    // LinkedHashSet removes ids present in several repositories while keeping the first-seen
    // order.
    Set<ICfgIdentifier> ids = new LinkedHashSet<ICfgIdentifier>();
    for (ICfgRepository repository : _readRepositories) {
      ids.addAll(repository.getAllCfgIds());
    }
    return ids;
  }

  /**
   * Returns true when all read repositories are compatible and no write repository was set.
   */
  @Override
  public boolean isRepositoryCompatible() {

    // Check if all readable repositories are compatible
    for (ICfgRepository repository : _readRepositories) {
      if (!repository.isRepositoryCompatible()) {
        return false;
      }
    }

    // Check if writable repository is compatible as well
    return _writeRepository == null || _writeRepository.isRepositoryCompatible();
  }

  @Override
  public boolean isEmpty(ITestConfigurationServiceContext context) {
    // With no read repositories the manager counts as empty.
    for (ICfgRepository repository : _readRepositories) {
      if (!repository.isEmpty(context)) {
        // every repository has to agree that it is empty
        return false;
      }
    }
    return true;
  }

  @Override
  public List<IJob> getInitializationJobs(Set<File> processedFiles,
                                          ISessionCfgRepository sessionRepository,
                                          IConsole console,
                                          String sAcceptedExtensions) {
    // Member repositories supply their own jobs through readAdditionalRepositoriesData; the
    // manager adds none.
    return Collections.emptyList();
  }

  public void readCompactData(IFileTestableInput input, ISessionCfgRepository sessionCfgRepository) {

  }

  @Override
  public void startCompactization() {

  }

}
