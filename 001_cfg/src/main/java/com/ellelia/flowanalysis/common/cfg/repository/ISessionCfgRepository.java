package com.ellelia.flowanalysis.common.cfg.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.compact.ICompactCfg;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.common.api.ITestableInput;

import java.util.Collection;

/**
 * Interface for CFG repository used OUT of DFA binary.
 */
public interface ISessionCfgRepository {

  /**
   * Stores method CFGs for given testable input.
   *
   * @param testableInput testable input
   * @param methodCfgs method CFGs
   */
  public void store(ITestableInput testableInput, Collection<IMethodCfg> methodCfgs);

  /**
   * Stores method CFG identifiers for given testable input.
   *
   * @param testableInput testable input
   * @param methodCfgIds method CFG identifiers
   */
  public void setIdentifiers(ITestableInput testableInput, ICfgIdentifier[] methodCfgIds);

  /**
   * Returns all stored identifiers.
   *
   * @return stored method identifiers
   */
  public ICfgIdentifier[] retrieveIdentifiers();

  /**
   * Returns all stored identifiers including those collected from external storages.
   *
   * @return all available method identifiers
   */
  public ICfgIdentifier[] retrieveAllIdentifiers();

  /**
   * Returns all stored identifiers for a given testable input.
   *
   * @param testableInput testable input
   *
   * @return stored method identifiers
   */
  public ICfgIdentifier[] retrieveIdentifiers(ITestableInput testableInput);

  /**
   * Stores a method CFG, if necessary.
   * <p>NOTE: This method does NOT store method CFG to TESTABLE INPUTS VS CFG IDENTIFIERS mapping.
   * Testable inputs has to be registered by other methods (e.g. setIdentifiers() or store()) to be
   * visible at retrieveAllIdentifiers().</p>
   *
   * @param cfg method CFG to store
   *
   * @return CFG identifier assigned to given CFG
   */
  public ICfgIdentifier store(IMethodCfg cfg);

  /**
   * Returns method CFG for a given method identifier.
   *
   * @param cfgId method identifier
   *
   * @return method CFG or null
   */
  public IMethodCfg retrieve(ICfgIdentifier cfgId);

  /**
   * Returns compact method CFG for a given method identifier.
   *
   * @param cfgId method identifier
   *
   * @return method CFG or null
   */
  public ICompactCfg retrieveCompactCfg(ICfgIdentifier cfgId);

  /**
   * Closes the repository.
   */
  public void close();

  /**
   * Clears the repository.
   */
  public void clear();
}
