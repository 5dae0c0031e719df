/*
 * Read-only graph holding only the leader element and the terminal elements. It is built either by
 * copying a source graph through an element storage or directly from given elements, and it is
 * persisted as element ids.
 */
package com.ellelia.flowanalysis.common.cfg.element.optimized;

import com.ellelia.flowanalysis.common.cfg.AbstractCfg;
import com.ellelia.flowanalysis.common.cfg.ICfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.storage.FAElementsStorage;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

public class ROCfg extends AbstractCfg {

  private static final long serialVersionUID = 6728592731152764073L;

  private IControlFlowElement _leader = null;
  private IPossibleTerminal[] _aTerminals = null;

  private static final String _LEADER = "leader"; //$NON-NLS-1$
  private static final String _TERMINALS = "terminals"; //$NON-NLS-1$

  ROCfg() {
    // persistence
  }

  ROCfg(FAElementsStorage storage, ICfg source) {
    // Registers this copy for the source graph before the source's elements are looked up in the
    // storage.
    storage.add(source, this);
    IControlFlowElement leader = source.getLeader();
    // A source without a leader leaves _leader null.
    if (leader != null)
      _leader = storage.getCFE(leader);
    // The cast requires the storage to return an array whose runtime type is IPossibleTerminal[]
    // or a subtype; otherwise it throws ClassCastException.
    _aTerminals = (IPossibleTerminal[])storage.getElements(source.getTerminals());
  }

  ROCfg(IControlFlowElement leader, IPossibleTerminal[] aTerminals) {
    _leader = leader;
    // Keeps the given array itself, not a copy.
    _aTerminals = aTerminals;
  }

  @Override
  public final IControlFlowElement getLeader() {
    return _leader;
  }

  @Override
  public final IPossibleTerminal[] getTerminals() {
    return _aTerminals;
  }

  ///////////////////////////////////////////////////////////////////////////
  // persistence
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public void processCfg(ICfgProcessor processor) {
    // Only ids are written here; readCfg resolves them back to elements.
    processor.processCfeId(_leader, _LEADER);
    processor.processCfeIdArray(_aTerminals, _TERMINALS);
  }

  @Override
  public void readCfg(ICfgReadProcessor reader) {
    _leader = reader.readCFE(_LEADER);
    _aTerminals = reader.readCFEArray(_TERMINALS, IPossibleTerminal.class);
  }
}
