/*
 * Finalizes exception-handling blocks once their sub-graphs are built, either by copying a graph's
 * leader and terminals into the block or by appending the graph to it. A single shared instance is
 * exposed through _INSTANCE, since the constructor is private.
 */
package com.ellelia.flowanalysis.common.cfg.building;

import com.ellelia.flowanalysis.common.cfg.IRWCfg;
import com.ellelia.flowanalysis.common.cfg.element.CatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.FinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.ScopeBlock;
import com.ellelia.flowanalysis.common.cfg.element.TryBlock;

public class ExceptioBlockFinalizationStrategy implements IExceptioBlockFinalizationStrategy
{

  private ExceptioBlockFinalizationStrategy()
  {
  }

  public static final ExceptioBlockFinalizationStrategy _INSTANCE =
    new ExceptioBlockFinalizationStrategy();

  @Override
  public void finalizeScopeBlock(
    ScopeBlock scopeBlock,
    IRWCfg mainGraph,
    IRWCfg finallyGraph)
  {
    // Assumes the scope's finally block is a FinallyBlock; any other type makes this cast fail.
    FinallyBlock finallyBlock = (FinallyBlock)scopeBlock.getFinallyBlock();
    scopeBlock.setLeader(mainGraph.getLeader());
    scopeBlock.addTerminals(mainGraph.getTerminalsCollection());
    finallyBlock.setLeader(finallyGraph.getLeader());
    finallyBlock.addTerminals(finallyGraph.getTerminalsCollection());
    // The finally graph is appended to the main graph only after both blocks have taken their
    // leaders and terminals from the two separate graphs.
    mainGraph.append(finallyGraph);
  }

  @Override
  public void finalizeTryBlock(TryBlock tryBlock, IRWCfg tryGraph)
  {
    tryBlock.append(tryGraph);
  }

  @Override
  public void finalizeCatchBlock(CatchBlock catchBlock, IRWCfg catchGraph)
  {
    catchBlock.append(catchGraph);
  }

  @Override
  public void finalizeFinallyBlock(FinallyBlock finallyBlock, IRWCfg finallyGraph)
  {
    finallyBlock.append(finallyGraph);
  }

}
