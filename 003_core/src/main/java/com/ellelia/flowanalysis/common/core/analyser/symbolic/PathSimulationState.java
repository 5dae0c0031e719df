package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.dumper.LValueDumper;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.dumping.SimulationStateDumper;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.Collection;

/**
 * State of the path simulation of the abstract machine. In addition to the features of a generic
 * <code>SimulationState</code>, it maintains an {@link Environment} which serves as the simple L-value table and holds
 * the call stack. See {@link SimulationState#deepClone(IdentityHashMap)} and
 * {@link Environment#deepClone(IdentityHashMap)} for cloning details.
 */
public final class PathSimulationState
extends SimulationState {

  private Environment _environment = null;

  private Collection<IModelType> _deniedTypes = null;

  public PathSimulationState() {
    initializeEnvironment();
  }

  private void initializeEnvironment() {
    _environment = new Environment();
  }

  /**
   * Resets the inherited state, the denied types and the environment before the environment is
   * filled for the given element; the order matters because the last step fills the environment
   * created just before it.
   */
  public void prepareForSimulation( final IPathElement element, final ISimulationContext context ) {
    super.initialize();
    _deniedTypes = null;
    initializeEnvironment();
    USimulationState.initializeEnvironment( context, element );
  }

  @Override
  public final ISimpleLValueTable getSimpleLValueTable() {
    return getEnvironment();
  }

  public Environment getEnvironment() {
    return _environment;
  }

  @Override
  public PathSimulationState deepClone( final IdentityHashMap clones )
                                       throws CloneNotSupportedException {
    _DEEP_CLONE_PM.start();
    try {

      // The environment is cloned through the same clones map, so regions it shares with the
      // inherited state resolve to the same clones.
      final PathSimulationState clone = (PathSimulationState)super.deepClone( clones );
      clone._environment = UDeepCloning.getClone( clones, _environment );

      return clone;
    }
    finally {
      _DEEP_CLONE_PM.stop();
    }
  }

  /**
   * Gets the denied types of the current simulation state; <code>null</code> when none are set.
   */
  public Collection<IModelType> getDeniedTypes() {
    return _deniedTypes;
  }

  /**
   * Sets the denied types of the current simulation state. For details see {@link #getDeniedTypes()}.
   * 
   * @param deniedTypes - new denied types to force or <code>null</code>.
   */
  public void setDeniedTypes( Collection<IModelType> deniedTypes ) {
    _deniedTypes = deniedTypes;
  }

  @Override
  public String toString() {
    final SimulationStateDumper dumper = new SimulationStateDumper( new LValueDumper( true ) );
    // Dumps the whole state, which can be costly for large states.
    return dumper.getDump( this );
  }

  // //////////////////////////////////////////////
  //
  // PERFORMANCE MEASUREMENT :

  private static final PerformanceMeter _DEEP_CLONE_PM =
    UProfiler.getMeter( PathSimulationState.class.getSimpleName() + ".deepClone" );
}
