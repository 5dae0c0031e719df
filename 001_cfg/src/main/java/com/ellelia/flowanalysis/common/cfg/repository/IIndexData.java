package com.ellelia.flowanalysis.common.cfg.repository;

import java.util.List;

/**
 * Index data that ties one testable input to the repository holding its main indexes and to the
 * IDs of the CFGs stored for that file.
 */
public interface IIndexData {

  /**
   * Returns URI of repository with main indexes.
   *
   * @return URI of repository with main indexes
   */
  public String getRepositoryUri();

  /**
   * Returns ID of testable input corresponding to those indexes.
   *
   * @return ID of testable input corresponding to those indexes
   */
  public String getTestableInputId();

  /**
   * Returns list of IDs of available CFGs for given file.
   *
   * @return list of IDs of available CFGs for given file
   */
  public List<String> getCfgIds();

}
