/*
 * Refers to a method parameter by its position. Reads take the region from the actual-parameter
 * array of the topmost call-stack frame, and writes store it into a frame's method variables at
 * the same index.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IReferenceVisitor;

/**
 * A parameter of a method.
 */
public class ParameterReference
extends LocalizedReference {

  private final int _parameterIndex;
  private final boolean _isVarargsParam;

  ParameterReference( final int parameterIndex, final int simpleLValueTableIdentifier, boolean isVarargParam ) {
    super( simpleLValueTableIdentifier );
    _parameterIndex = parameterIndex;
    _isVarargsParam = isVarargParam;
  }

  /**
   * Gets the parameter index.
   */
  public int getParameterIndex() {
    return _parameterIndex;
  }

  public boolean isVarargParam() {
    return _isVarargsParam;
  }

  @Override
  public void accept( final IReferenceVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public Region getRegion( final PathSimulationState simulationState ) {
    // The index must lie within the current frame's actual-parameter array; a frame with fewer
    // parameters makes the array access fail.
    return simulationState.getEnvironment().peekCallStackVariables().getActualParameterRegions()[_parameterIndex];
  }

  @Override
  public void setRegion( final SliceEnvironment.FlatMethodVariables methodVariables, final Region region ) {
    methodVariables.setParameterRegion( region, _parameterIndex );
  }
}
