// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.results.api;

/**
 * A message attached to a path element, with the kind of the message.
 */
public interface IPathElementAnnotation {

  String getMessage();

  String getKind();
}
