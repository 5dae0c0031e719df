/*
 * Coverage strategy that leaves only scope start and scope end elements out of the coverable set;
 * every path element counts as covered and every previous path element as coverable.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.lines;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;

public class CppCoverableLinesStrategy implements ICoverableLinesStrategy {

  public boolean isCFECoverable(IControlFlowElement element) {
    // Scope markers are left out whether or not any code precedes them.
    if (element instanceof IScopeStart) {
      return false;
    }

    if (element instanceof IScopeEnd) {
      return false;
    }

    return true;
  }

  public boolean isPathElementCovered(IPathElement element, FlowPath path) {
    return true;
  }

  public boolean isPrevPathElementCoverable(IPathElement currentElement,
      IPathElement prevElement) {
    return true;
  }
}
