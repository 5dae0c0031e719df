/*
 * Decorates a simulation context so that callers get a listener that does nothing. The rest of the
 * context's behaviour comes from SimulationContextAdapter.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.AbstractSimulationListener;

/**
 * Decorator of {@link ISimulationContext} that provides an empty {@link ISimulationListener}.
 */
public final class EmptyListenerSimulationContext
   extends SimulationContextAdapter
{

  ///////////////////////////////////////
  // public interface

  public EmptyListenerSimulationContext( ISimulationContext decorated )
  {
    super( decorated );
  }

  public ISimulationListener getListener()
  {
    // Ignores the decorated context's listener and returns the shared empty listener on each call.
    return AbstractSimulationListener.EMPTY_INSTANCE;
  }
}
