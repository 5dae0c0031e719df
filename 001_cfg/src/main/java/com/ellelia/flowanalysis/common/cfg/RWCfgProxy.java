/*
 * Forwards every IRWCfg operation except processCfg and readCfg to a replaceable delegate graph.
 * Subclasses swap the delegate through setDelegate, so one object stands for different underlying
 * graphs over time. Callers keep a single reference while building moves between nested
 * sub-graphs. Each call acts on whichever delegate is current at that moment. toString produces a
 * dump through BasicCfgXmlDumper.
 */
package com.ellelia.flowanalysis.common.cfg;

import com.ellelia.flowanalysis.common.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.flowanalysis.common.cfg.dumper.BasicCfgXmlDumper;
import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.SimpleFlowElement;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.flowanalysis.common.cfg.iterator.FlowGraphIterator;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;

import java.util.Collection;
import java.util.Iterator;

public class RWCfgProxy implements IRWCfg {

  private static final long serialVersionUID = 1L;

  /**
   * RWCfg.append sets this to null on a merged follower; forwarding calls on that object then
   * throw NullPointerException.
   */
  private IRWCfg _delegate = null;

  public RWCfgProxy(IRWCfg delegate) {
    _delegate = delegate;
  }


  @Override
  public boolean addTerminal(IPossibleTerminal possibleTerminal) {
    // Terminals go to the delegate current at call time; after a swap they remain in the earlier
    // graph.
    return _delegate.addTerminal(possibleTerminal);
  }

  @Override
  public boolean addTerminals(Collection<IPossibleTerminal> terminals) {
    return _delegate.addTerminals(terminals);
  }

  @Override
  public void append(ControlFlowElement cfe) {
    _delegate.append(cfe);
  }

  /**
   * Subclasses override this to merge their own block stacks before delegating.
   */
  @Override
  public void append(IRWCfg follower) {
    _delegate.append(follower);
  }

  @Override
  public void enterCatchBlock(IModelGeneralType[] caughtTypes, IModelGeneralType exceptionObjectType, IExceptionBlockSourceRangeProvider sourceRange, String sException, boolean bCatchesAll) throws InternalGraphCreationException {
    _delegate.enterCatchBlock(caughtTypes, exceptionObjectType, sourceRange, sException, bCatchesAll);
  }

  @Override
  public void enterFinallyBlock(IExceptionBlockSourceRangeProvider sourceRange) throws InternalGraphCreationException {
    _delegate.enterFinallyBlock(sourceRange);
  }

  @Override
  public void enterScopeBlock(IExceptionBlockSourceRangeProvider sourceRange) {
    _delegate.enterScopeBlock(sourceRange);
  }

  @Override
  public void enterTryBlock(IExceptionBlockSourceRangeProvider sourceRange) {
    _delegate.enterTryBlock(sourceRange);
  }

  @Override
  public Collection<IPossibleTerminal> getTerminalsCollection() {
    // Returns the current delegate's live collection, so changes to it change that graph.
    return _delegate.getTerminalsCollection();
  }

  @Override
  public void insertLeader(SimpleFlowElement cfe) {
    _delegate.insertLeader(cfe);
  }

  @Override
  public boolean isEmpty() {
    return _delegate.isEmpty();
  }

  @Override
  public void leaveScopeBlock() throws InternalGraphCreationException {
    _delegate.leaveScopeBlock();
  }

  @Override
  public void leaveTryBlock() throws InternalGraphCreationException {
    _delegate.leaveTryBlock();
  }

  @Override
  public void removeOrLeaveTryBlock() throws InternalGraphCreationException {
    _delegate.removeOrLeaveTryBlock();
  }

  @Override
  public void setLeader(ControlFlowElement controlFlowElement) {
    _delegate.setLeader(controlFlowElement);
  }

  @Override
  public FlowGraphIterator backwardIterator() {
    return _delegate.backwardIterator();
  }

  @Override
  public ControlFlowElement getLeader() {
    // Reports the leader of the current delegate only, which during nested building is the open
    // block's leader.
    return _delegate.getLeader();
  }

  @Override
  public IPossibleTerminal[] getTerminals() {
    return _delegate.getTerminals();
  }

  @Override
  public Iterator<IControlFlowElement> iterator() {
    return _delegate.iterator();
  }


  @Override
  public String toString() {
    // Dumps through this proxy, so the output reflects the delegate at call time.
    return BasicCfgXmlDumper.getCfgScopelessDump(this, true);
  }

  protected final IRWCfg getDelegate() {
    return _delegate;
  }

  /**
   * Only replaces the reference; the previous delegate's leader and terminals are left untouched.
   */
  protected final void setDelegate(IRWCfg delegate) {
    _delegate = delegate;
  }

  @Override
  public void processCfg(ICfgProcessor processor) {
    // Traversal is not offered through the proxy.
    throw new UnsupportedOperationException();
  }

  @Override
  public void readCfg(ICfgReadProcessor reader) {
    throw new UnsupportedOperationException();
  }
}
