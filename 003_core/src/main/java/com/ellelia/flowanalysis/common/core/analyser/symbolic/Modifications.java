/*
 * Holds modifications in a first-in, first-out queue for the simulation context to consume through
 * poll, which returns null once the queue is empty. apply queues its arguments in the order given
 * and hands the whole batch to the context at once.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The container for {@link IModification} objects.
 */
public final class Modifications {

  private final Queue<IModification> _modifications = new LinkedList<>();

  public void add( IModification modification ) {
    _modifications.add( modification );
  }

  public IModification poll() {
    return _modifications.poll();
  }

  public static void apply( ISimulationContext context, IModification... modifications ) {
    Modifications m = new Modifications();
    for( IModification modification : modifications ) {
      m.add( modification );
    }
    context.apply( m );
  }
}
