package com.ellelia.flowanalysis.common.core.rules.util;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IDefinition;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Walks the control flow graph backward from an element and visits the definitions found on the
 * way.
 */
public final class UPreviousDefinitionsTraverser {

  private UPreviousDefinitionsTraverser() {
    // utility class
  }

  /**
   * Visits every definition from which the start element can be reached, the nearest ones first.
   * Each element is visited once, so loops end; the start element itself is not visited.
   *
   * @param startElement element to walk back from
   * @param visitor visitor of the definitions
   */
  public static void processPreviousDefinitions(IControlFlowElement startElement, IDefinitionVisitor visitor) {
    // Elements are compared by identity, so two distinct elements that are equal are both walked.
    Set<IControlFlowElement> seen = Collections.newSetFromMap(new IdentityHashMap<IControlFlowElement, Boolean>());
    Deque<IControlFlowElement> queue = new ArrayDeque<IControlFlowElement>();
    // Marking the start as seen keeps a loop leading back to it from visiting it.
    seen.add(startElement);
    addPrevious(startElement, seen, queue);
    // The FIFO queue gives breadth-first order, which is what visits nearer definitions first.
    while (!queue.isEmpty()) {
      IControlFlowElement element = queue.poll();
      if (element instanceof IDefinition) {
        visitor.visit((IDefinition)element);
      }
      addPrevious(element, seen, queue);
    }
  }

  private static void addPrevious(IControlFlowElement element, Set<IControlFlowElement> seen,
                                  Deque<IControlFlowElement> queue) {
    IControlFlowElement[] aPrevious = element.getPreviousFlowElements();
    if (aPrevious == null) {
      return;
    }
    for (IControlFlowElement previous : aPrevious) {
      // An element already queued or visited is not queued again. Null predecessors are ignored.
      if (previous != null && seen.add(previous)) {
        queue.add(previous);
      }
    }
  }
}
