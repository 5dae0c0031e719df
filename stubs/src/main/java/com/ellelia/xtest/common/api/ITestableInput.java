// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api;

/**
 * One input of a test or analysis run.
 */
public interface ITestableInput {

  String getName();
}
