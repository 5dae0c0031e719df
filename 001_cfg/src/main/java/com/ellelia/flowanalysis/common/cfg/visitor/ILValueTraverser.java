/*
 * Declares a traversal over a path element that hands lvalues to a visitor.
 */
package com.ellelia.flowanalysis.common.cfg.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;

public interface ILValueTraverser {

  public abstract void traverse(IPathElement path, ILValueVisitor elementHandler);
}
