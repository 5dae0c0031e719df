// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.repository.api;

import java.io.Serializable;

/**
 * Serializable stand-in written in place of an object; it rebuilds the object when read back.
 */
public interface IMemento extends Serializable {

  Object restoreObject();
}
