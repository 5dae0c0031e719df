package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;

/**
 * {@link ISimulationContext} which does not register rules' listeners added to it.
 */
public final class NoRuleListenerSimulationContext
extends SimulationContextAdapter {

  public NoRuleListenerSimulationContext( final ISimulationContext decorated ) {
    super( decorated );
  }

  @Override
  public void addListener( final ISimulationListener listener ) {
    // Ignore rules' listeners
    if( !(listener instanceof RuleListener) ) {
      super.addListener( listener );
    }
  }
}
