// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.results.api;

/**
 * A result telling about a problem in the setup of the analysis rather than in the code.
 */
public interface ISetupResult extends IResult {
}
