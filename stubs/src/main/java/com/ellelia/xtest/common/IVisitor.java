// Stand-in for the host framework (outside code not in this project), written from its callers.
package com.ellelia.xtest.common;

/**
 * Callback applied to one object.
 *
 * @param <T> type of the visited object
 */
public interface IVisitor<T> {
  void visit(T object);
}
