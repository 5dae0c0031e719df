package com.ellelia.flowanalysis.common.cfg.element.visitor;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.visitor.ICfeVisitor;

/**
 * This visitor interface is common for all analysis features. If some analysis needs visiting only
 * selected elements, it is recommended to override {@link #preVisit(IPathElement)} or
 * {@link #postVisit(IPathElement)} methods in visitor adapter and inject it into path or caller
 * visitor to visit.
 * <p>
 * For simplifying pattern matching algorithms, it is assumed that visitors called on path/caller
 * elements use same implementation for checking if visit should be performed. Simply implementation
 * of {@link IPathElement#accept(IPathElementVisitor)} should correspond to the following method
 * body: <blockquote>
 * 
 * <pre>
 * public void accept(IPathElementVisitor visitor) {
 *   XXXelement element = this;
 *   if (visitor.preVisit(element)) {
 *     element.accept(visitor);
 *     visitor.postVisit(element);
 *   }
 * }
 * </pre>
 * 
 * </blockquote>
 * <p>
 * Elements of class {@link MethodExit} are calls to visitor with same name.
 */
public interface IPathElementVisitor extends ICfeVisitor {

  /**
   * Invoked before visited element would be visited.
   * @param element element visited in future
   * @return <code>true</code> when element should be visited, <code>false</code> when it should be
   *         skipped
   */
  boolean preVisit(IPathElement element);

  /**
   * Invoked after visited element had been visited.
   * @param element just visited element
   */
  void postVisit(IPathElement element);

  /**
   * Method exit elements exist in pathes. This method is called on them.
   * @param methodCall visited element
   * @see IPathElement#accept(IPathElementVisitor)
   */
  void visit(MethodExit methodCall);

  /**
   * This method is called on elements which represents call to particular method.
   * @param methodCall visited element
   * @see IPathElement#accept(IPathElementVisitor)
   */
  void visit(MethodEntering methodCall);
}
