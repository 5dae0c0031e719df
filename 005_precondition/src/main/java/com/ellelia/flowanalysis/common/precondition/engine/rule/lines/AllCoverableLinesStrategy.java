/*
 * Treats every control-flow element as coverable and every path element as covered, with no check
 * on the element, the path or the predecessor, so nothing is left out of line coverage.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.lines;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;

public class AllCoverableLinesStrategy implements ICoverableLinesStrategy {

  @Override
  public boolean isCFECoverable(IControlFlowElement element) {
    return true;
  }

  @Override
  public boolean isPathElementCovered(IPathElement element, FlowPath path) {
    return true;
  }

  @Override
  public boolean isPrevPathElementCoverable(IPathElement currentElement,
      IPathElement prevElement) {
    return true;
  }
}
