package com.ellelia.flowanalysis.common.cfg.repository;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.json.JSONObject;

/**
 * Records a source file's revision as JSON when CFGs are stored, and later checks that the file on
 * disk still matches that record.
 */
public interface IJsonRevisionHandler {

  /**
   * Returns <code>true</code> if JSON representation of file matches its revision.
   *
   * @param jsonFileContent JSON file representation
   *
   * @return <code>true</code> if JSON representation of file matches its revision
   */
  public boolean isFileMatchRevision(JSONObject jsonFileContent);

  /**
   * Creates JSON file representation.
   *
   * @param testableInput testable input
   *
   * @return JSON file representation
   */
  public JSONObject createJsonRevision(IFileTestableInput testableInput);

}
