/*
 * Renders a typed value as text for the user, resolving temporary variables through definitions
 * collected from a flow path. dumpPathValue installs a freshly built collector on the inherited
 * temporary-variable dumper before asking for the value name, so names resolve against that path.
 * createDefinitionsCollector first walks backwards from the path's first control flow element
 * along single-predecessor links, then adds every element of the path in order.
 */
package com.ellelia.flowanalysis.common.core.rules.presentation;

import com.ellelia.flowanalysis.common.cfg.dumper.LValueDumper;
import com.ellelia.flowanalysis.common.cfg.dumper.TempVarDumper;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.collector.TempVarDefinitionsCollector;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.util.ExceptionsUtil;

import java.util.Iterator;

/**
 * Dumps an LValue so that it can be presented to the user.
 *
 */
public class PathValueDumper extends LValueDumper {

  public PathValueDumper() {
    // Defaults: artificial elements are hidden and no constant temp-var numbering is used.
    this(true, false);
  }

  public PathValueDumper(boolean hideArtificials) {
    this(hideArtificials, false);
  }

  public PathValueDumper(boolean hideArtificials, boolean constantNameTempVarNumber) {
    super(new TempVarDefinitionsCollector(), true, constantNameTempVarNumber);
    setHideArtificials(hideArtificials);
  }

  public String dumpPathValue(FlowPath flowPath, ITyped value) {
    TempVarDumper tempVarDumper = getTemporaryVariablesDumper();
    // Must precede getValueName: the temporary-variable names are resolved from the definitions
    // installed here, replacing those set by any earlier call.
    tempVarDumper.setTempVarDefinitions(createDefinitionsCollector(flowPath));
    return getValueName(value);
  }

  /**
   * Collects the definitions of temporary variables found on the path and on the chain of
   * single-predecessor control flow elements leading to its first element.
   *
   */
  public static TempVarDefinitionsCollector createDefinitionsCollector(FlowPath flowPath) {

    TempVarDefinitionsCollector result = new TempVarDefinitionsCollector();

    //path before flow path in control flow graph
    collectDefinitionsBeforeCfe(result, flowPath.getFirstPathElement().getCfgElement());

    for (Iterator iterator = flowPath.iterator(); iterator.hasNext();) {
      IPathElement element = (IPathElement) iterator.next();
      // Every path element is passed in, without the IDefinition check applied during the backward
      // walk.
      result.addDefinition(element);
    }
    return result;
  }

  /**
   * The walk stops at the CFG leader, at an element with a subordinate exception block, at an
   * element without exactly one predecessor, or when a cycle is found. The starting element itself
   * is never added, only its predecessors.
   */
  private static void collectDefinitionsBeforeCfe(TempVarDefinitionsCollector result, IControlFlowElement element) {
    IControlFlowElement leader = element.getCfg().getLeader();
    // moves back at half speed to detect cycles
    IControlFlowElement loopDetector = element;
    // Toggled each step so the detector moves back once for every two steps of the walker. After 4
    // steps the walker is 4 back and the detector 2 back; in a cycle the walker eventually lands
    // on the detector.
    boolean updateLoopDetector = false;

    while (ExceptionsUtil.getSubordinateBlockOrNull(element) == null && !element.equals(leader)) {
      element = getPreviousElement(element);
      if (element == null || element.equals(loopDetector)) {
        return;
      }
      if (element instanceof IDefinition) {
        result.addDefinition((IDefinition) element);
      }
      if (updateLoopDetector) {
        loopDetector = getPreviousElement(loopDetector);
      }
      updateLoopDetector = !updateLoopDetector;
    }
  }

  private static IControlFlowElement getPreviousElement(IControlFlowElement element) {
    IControlFlowElement[] aPreviousFlowElements = element.getPreviousFlowElements();
    // No predecessor, or several (a merge point), ends the backward chain with null.
    if (aPreviousFlowElements.length != 1) {
      return null;
    }
    return aPreviousFlowElements[0];
  }

}
