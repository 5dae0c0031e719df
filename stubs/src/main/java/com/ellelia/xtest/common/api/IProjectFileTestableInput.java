// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common.api;

/**
 * File input that belongs to a project of the host.
 */
public interface IProjectFileTestableInput extends IFileTestableInput {

  String getProjectId();

  String getProjectName();

  String getProjectPath();

  String getProjectRelativePath();
}
