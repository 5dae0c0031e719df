package com.ellelia.flowanalysis.common.cfg.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.language.JsonLangReader;
import com.ellelia.flowanalysis.common.util.IJob;
import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Interface for CFG repository in the integration side.
 */
public interface ICfgRepository {

  /**
   * Opens the repository.
   *
   * @throws IOException I/O problems
   */
  public void open() throws IOException;

  /**
   * Closes the repository.
   */
  public void close();

  /**
   * Resets repository (removes all data).
   */
  public void reset();

  /**
   * Removes and clears in-memory data.
   */
  public void clearInMemoryData();

  /**
   * Returns <code>true</code> if repository is compatible with the current version. 
   *
   * @return <code>true</code> if repository is compatible with the Data Flow Analysis Engine version
   */
  public boolean isRepositoryCompatible();

  /**
   * Returns method CFG for a given method identifier.
   *
   * @param cfgId method identifier
   * @param langReader language reader
   *
   * @return method CFG or null
   */
  public IMethodCfg retrieveCfg(ICfgIdentifier cfgId, JsonLangReader langReader);

  /**
   * Returns compact method CFG for a given method identifier.
   *
   * @param cfgId method identifier
   * @param langReader language reader
   *
   * @return method CFG or null
   */
  public ICompactCfg retrieveCompactCfg(ICfgIdentifier cfgId, JsonLangReader langReader);

  /**
   * Retrieves all stored identifiers.
   *
   * @return stored method identifiers
   */
  public Collection<ICfgIdentifier> getAllCfgIds();

  /**
   * Stores method CFGs for given testable input.
   *
   * @param testableInput testable input
   * @param methodCfgs method CFGs
   */
  public void storeCfgs(IFileTestableInput testableInput, Collection<IMethodCfg> methodCfgs);

  /**
   * Returns whether source file's revision matches revision of the file used do build repository.
   *
   * @param testableInput testable input
   *
   * @return <code>true</code> if revisions matches, <code>false</code> otherwise
   */
  public boolean isRepositoryFileRevisionMatching(IFileTestableInput testableInput);

  /**
   * Returns whether repository is empty or not.
   *
   * @param context test configuration service context
   *
   * @return <code>true</code> if repository should be treated as empty
   */
  public boolean isEmpty(ITestConfigurationServiceContext context);

  /**
   * Retrieves the jobs needed to initialize this repository.
   *
   * @param testableInputs testable inputs
   * @param sessionRepository session CFG repository
   * @param console console
   * @param storageId data storage id
   *
   * @return list of jobs for storage initialization
   */
  public List<IJob> getInitializationJobs(Set<File> testableInputs, ISessionCfgRepository sessionRepository, IConsole console, String storageId);

  /**
   * Reads language data for a given language id (and original source model type).
   *
   * @param languageId language id
   * @param langReader resolver for language specific types (assumed to be empty)
   */
  public void readLanguageData(String languageId, JsonLangReader langReader);

  /**
   * Initializes the session CFG repository from a single repository file.
   *
   * @param testableInput a testable input
   * @param sessionRepository session CFG repository
   */
  public void readCompactData(IFileTestableInput testableInput, ISessionCfgRepository sessionRepository);

  /**
   * Starts repository compactization.
   */
  public void startCompactization();

}
