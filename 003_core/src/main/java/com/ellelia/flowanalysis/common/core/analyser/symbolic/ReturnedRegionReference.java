/*
 * Reference to a method's returned region: it keeps the method, and reads and writes the region
 * through the returned-region slot of method variables.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IReferenceVisitor;
import com.ellelia.flowanalysis.common.language.IModelMethod;

public class ReturnedRegionReference extends LocalizedReference {

  public ReturnedRegionReference(int simpleLValueTableIdentifier, IModelMethod method) {
    super(simpleLValueTableIdentifier);
    _modelMethod = method;
  }
  @Override
  public IModelMethod getMethod() {
    return _modelMethod;
  }
  @Override
  public void accept(IReferenceVisitor visitor) {
    visitor.visit(this);
  }
  /**
   * Takes the variables from peekCallStackVariables, so the result follows the environment's
   * current call stack.
   */
  @Override
  public Region getRegion(PathSimulationState simulationState) {
    return simulationState.getEnvironment().peekCallStackVariables().getReturnedRegion();
  }
  @Override
  public void setRegion(SliceEnvironment.FlatMethodVariables methodVariables, Region region) {
    methodVariables.setReturnedRegion(region);
  }

  private final IModelMethod _modelMethod;
}
