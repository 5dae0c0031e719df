/*
 * Builds a control flow graph by linking elements through a leader and a set of terminals, on top
 * of AbstractCfg's storage. An empty graph has no leader. insertLeader puts an element in front of
 * the current leader. Each append makes the new leader the successor of every SimpleFlowElement
 * terminal and then adds the appended terminals. The block-building and processing operations
 * throw UnsupportedOperationException here, and subclasses override the ones they support.
 */
package com.ellelia.flowanalysis.common.cfg;

import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.SimpleFlowElement;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public abstract class AbstractRWCfg extends AbstractCfg implements IRWCfg {

  private static final long serialVersionUID = 1L;

  @Override
  public boolean isEmpty() {
    // Emptiness depends only on the leader; the terminal collection is not consulted.
    return getLeader() == null;
  }

  @Override
  public void insertLeader(SimpleFlowElement cfe) {
    ControlFlowElement oldLeader = getLeader();
    setLeader(cfe);
    // With an existing leader, the new element points to it and the terminals stay as they were,
    // since the old graph's ends are still its ends. On an empty graph the single element is both
    // leader and terminal: inserting a into an empty graph gives leader a and terminals {a}.
    if (oldLeader != null) {
      cfe.setNextFlowElement(oldLeader);
    } else {
      addTerminal(cfe);
    }
  }

  @Override
  public void append(ControlFlowElement cfe) {
    final Collection<IPossibleTerminal> terminals;
    // An element that cannot be a terminal adds no terminals, so a later append does not link
    // anything after it.
    if (cfe instanceof IPossibleTerminal) {
      terminals = Collections.singleton(((IPossibleTerminal)cfe));
    } else {
      terminals = Collections.emptySet();
    }
    append(cfe, terminals);
  }

  @Override
  public void append(IRWCfg follower) {

    // Uses the follower's live terminal collection, so the follower's ends become this graph's
    // ends.
    append(follower.getLeader(), follower.getTerminalsCollection());

  }

  @Override
  public void enterScopeBlock(IExceptionBlockSourceRangeProvider sourceRange) {
    // Scope and exception blocks are not modeled by a plain graph.
    throw new UnsupportedOperationException("enterScopeBlock " + getClass());
  }

  @Override
  public void leaveScopeBlock() throws InternalGraphCreationException {
    throw new UnsupportedOperationException("leaveScopeBlock " + getClass());
  }

  @Override
  public void enterTryBlock(IExceptionBlockSourceRangeProvider sourceRange) {
    throw new UnsupportedOperationException("enterTryBlock " + getClass());
  }

  @Override
  public void enterCatchBlock(IModelGeneralType[] caughtTypes, IModelGeneralType exceptionObjectType, IExceptionBlockSourceRangeProvider sourceRange, String sException, boolean bCatchAll) throws InternalGraphCreationException {
    throw new UnsupportedOperationException("enterCatchBlock " + getClass());
  }

  @Override
  public void enterFinallyBlock(IExceptionBlockSourceRangeProvider sourceRange) {
    throw new UnsupportedOperationException("enterFinallyBlock " + getClass());
  }

  @Override
  public void leaveTryBlock() {
    throw new UnsupportedOperationException("leaveTryBlock " + getClass());
  }

  @Override
  public void removeOrLeaveTryBlock() {
    throw new UnsupportedOperationException("removeOrLeaveTryBlock " + getClass());
  }

  /**
   * A null leader leaves the graph unchanged, and the given terminals are not added either.
   */
  private void append(ControlFlowElement leader, Collection<IPossibleTerminal> terminals) {
    if (leader == null) {
      // do not append
      return;
    }

    // On an empty graph the appended leader simply becomes the leader and nothing needs linking.
    if (getLeader() == null) {
      setLeader(leader);
    } else {
      // Example: with terminals {a (simple), b (not simple)}, appending x with terminals {x} sets
      // a's next to x and leaves terminals {b, x}.
      for (Iterator<IPossibleTerminal> iter = getTerminalsCollection().iterator(); iter.hasNext();) {
        IPossibleTerminal parentTerminal = iter.next();

        if (!(parentTerminal instanceof SimpleFlowElement)) {
          // parent element must have single successor
          // if this element is not last element of CFG flow then it doesn't have to reference new elements
          continue;
        }

        ((SimpleFlowElement) parentTerminal).setNextFlowElement(leader);
        // Removing through the iterator keeps the loop valid while the set shrinks.
        iter.remove();
      }
    }

    // The new terminals are added only after linking, so they are not linked to their own leader.
    addTerminals(terminals);
  }

  @Override
  public void processCfg(ICfgProcessor processor) {
    // Traversal is not available on a graph that is still being built.
    throw new UnsupportedOperationException();
  }

  @Override
  public void readCfg(ICfgReadProcessor reader) {
    throw new UnsupportedOperationException();
  }
}
