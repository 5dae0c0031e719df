/*
 * Process-wide single collector that keeps every appended output in one list, in arrival order,
 * until clearOutputs empties it; the CFG identifier passed with each output is ignored.
 */
package com.ellelia.flowanalysis.common.precondition.io.output;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;

import java.util.ArrayList;
import java.util.List;

public class SinglePreconditionOutputsCollector extends PreconditionOutputsCollector
{
  private List<PreconditionOutput> _outputs = new ArrayList<PreconditionOutput>();

  private SinglePreconditionOutputsCollector()
  {}

  @Override
  public synchronized void appendOutput( ICfgIdentifier identifier, PreconditionOutput preconditionOutput )
  {
    _outputs.add( preconditionOutput );
  }

  public List<PreconditionOutput> getOutputs()
  {
    // Returns the live list, not a copy; callers read it before clearing.
    return _outputs;
  }

  public void clearOutputs()
  {
    _outputs.clear();
  }
  
  public static final SinglePreconditionOutputsCollector INSTANCE = new SinglePreconditionOutputsCollector();
}
