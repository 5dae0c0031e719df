// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.services.api;

/**
 * Marks a service offered to the host.
 */
public interface IParasoftService {
}
