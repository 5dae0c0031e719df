package com.ellelia.flowanalysis.common.cfg;

import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.SimpleFlowElement;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.io.Serializable;
import java.util.Collection;

/**
 * Interface RWCfg extends CFG with graph building facilities
 */
public interface IRWCfg extends ICfg, Serializable {
  /**
   * Enters to scope block
   */
  void enterScopeBlock(IExceptionBlockSourceRangeProvider sourceRange);

  /**
   * Leaves scope block
   * @throws InternalGraphCreationException error leaving scope block
   */
  void leaveScopeBlock() throws InternalGraphCreationException;

  /**
   * Enters to try block
   */
  void enterTryBlock(IExceptionBlockSourceRangeProvider sourceRange);

  /**
   * Leaves try block
   * @throws InternalGraphCreationException error leaving try block
   */
  void leaveTryBlock() throws InternalGraphCreationException;

  /**
   * Enters to catch block
   * @throws InternalGraphCreationException error entering catch block
   */
  void enterCatchBlock(IModelGeneralType[] caughtTypes, IModelGeneralType exceptionObjectType, IExceptionBlockSourceRangeProvider sourceRange, String sException,
      boolean bCatchAll) throws InternalGraphCreationException;

  /**
   * Enters to finally block
   * @throws InternalGraphCreationException finally block enter error
   */
  void enterFinallyBlock(IExceptionBlockSourceRangeProvider sourceRange) throws InternalGraphCreationException;

  /**
   * Leaves try block, or removes it when it has neither catch nor finally block
   */
  void removeOrLeaveTryBlock() throws InternalGraphCreationException;

  /**
   * Returns <code>true</code> if no element was added to graph
   */
  boolean isEmpty();

  /**
   * {@inheritDoc}
   */
  @Override
  ControlFlowElement getLeader();

  /**
   * Sets new leader for this CFG
   * @param controlFlowElement leader element
   */
  void setLeader(ControlFlowElement controlFlowElement);

  /**
   * Sets new leader for this CFG and links this element to the previous leader
   * @param cfe flow element
   */
  void insertLeader(SimpleFlowElement cfe);

  /**
   * Adds flow element to terminals collection
   * @param possibleTerminal possible terminal instance
   * @return <code>true</code> if element was added
   */
  boolean addTerminal(IPossibleTerminal possibleTerminal);

  /**
   * Adds terminals from given collection  to CFG terminals collection
   * @param terminals possible terminals collection
   * @return <code>true</code> if element was added
   */
  boolean addTerminals(Collection<IPossibleTerminal> terminals);

  /**
   * Returns direct reference to terminals collection
   * @return terminals collection direct reference
   */
  Collection<IPossibleTerminal> getTerminalsCollection();

  /**
   * Appends cfe instance to common CFG: makes it successor of all terminal elements
   * @param cfe control flow element instance
   */
  void append(ControlFlowElement cfe);

  /**
   * Appends whole CFG to this graph
   * @param follower new successor in control flow path
   */
  void append(IRWCfg follower);
}
