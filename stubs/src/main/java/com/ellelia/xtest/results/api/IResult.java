// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.results.api;

/**
 * Any result an analyzer hands back to the host.
 */
public interface IResult {
}
