/*
 * Contract for line coverage: which CFG elements are coverable, whether a path element is covered
 * on a path, and whether a previous element is coverable from the current one.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.lines;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;

public interface ICoverableLinesStrategy {

  boolean isCFECoverable(IControlFlowElement element);

  boolean isPathElementCovered(IPathElement element, FlowPath path);
  
  boolean isPrevPathElementCoverable(IPathElement currentElement,
		      IPathElement prevElement);
  
}
