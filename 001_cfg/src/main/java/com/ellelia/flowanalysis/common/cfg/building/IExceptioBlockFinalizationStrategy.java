/*
 * Contract for attaching completed sub-graphs to scope, try, catch and finally blocks; each step
 * may fail with InternalGraphCreationException. Only the scope step receives two graphs, the main
 * graph and the finally graph.
 */
package com.ellelia.flowanalysis.common.cfg.building;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.element.CatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.FinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.ScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.TryBlock;
import com.ellelia.flowanalysis.common.cfg.exceptions.InternalGraphCreationException;

public interface IExceptioBlockFinalizationStrategy
{
  /**
   * Takes both graphs so an implementation can set up both blocks and then join the finally graph
   * to the main one.
   */
  void finalizeScopeBlock(
    ScopeBlock scopeBlock,
    IRWCfg mainGraph,
    IRWCfg finallyGraph) throws InternalGraphCreationException;

  void finalizeTryBlock(TryBlock tryBlock, IRWCfg tryGraph) throws InternalGraphCreationException;

  void finalizeCatchBlock(CatchBlock catchBlock, IRWCfg catchGraph) throws InternalGraphCreationException;

  void finalizeFinallyBlock(FinallyBlock finallyBlock, IRWCfg finallyGraph) throws InternalGraphCreationException;

}
