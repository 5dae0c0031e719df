/*
 * Holds the leader and the terminal set as plain fields, giving the storage that AbstractRWCfg's
 * linking logic works on.
 */
package com.ellelia.flowanalysis.common.cfg;

import com.ellelia.flowanalysis.common.cfg.element.ControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class SubCfg extends AbstractRWCfg {

  private static final long serialVersionUID = 1L;
  private ControlFlowElement _leader = null;

  /**
   * LinkedHashSet ignores duplicate terminals and keeps insertion order, so append links terminals
   * in the order they were added.
   */
  private final Set<IPossibleTerminal> _terminals = new LinkedHashSet<>();

  @Override
  public final ControlFlowElement getLeader() {
    return _leader;
  }

  @Override
  public final IPossibleTerminal[] getTerminals() {
    // Returns a copy, so edits to the array do not touch the set.
    return _terminals.toArray(new IPossibleTerminal[_terminals.size()]);
  }

  /**
   * Internal use only
   */
  @Override
  public final Collection<IPossibleTerminal> getTerminalsCollection() {
    // Live set: AbstractRWCfg.append removes linked terminals from it and TryCfg adds catch
    // terminals to it.
    return _terminals;
  }

  @Override
  public final void setLeader(ControlFlowElement controlFlowElement) {
    _leader = controlFlowElement;
  }

  @Override
  public boolean addTerminal(IPossibleTerminal possibleTerminal) {
    // Returns false when the terminal is already present.
    return _terminals.add(possibleTerminal);
  }

  @Override
  public boolean addTerminals(Collection<IPossibleTerminal> terminals) {
    return _terminals.addAll(terminals);
  }

}
