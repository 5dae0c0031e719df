/*
 * Pairs an ISimpleLValue with the table identifier kept by LocalizedReference and routes region
 * access for that l-value. Reads look it up in the simulation state's environment. Writes go into
 * whichever FlatMethodVariables table the caller passes, so SliceEnvironment.setValue decides
 * which frame receives the region.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IReferenceVisitor;

/**
 * Reference to a simple l-value.
 */
public class SimpleLValueReference extends LocalizedReference {

  private final ISimpleLValue _simpleLValue;

  public SimpleLValueReference(ISimpleLValue simpleLValue, int simpleLValueTableIdentifier) {
    super(simpleLValueTableIdentifier);
    _simpleLValue = simpleLValue;
  }

  public ISimpleLValue getSimpleLValue() {
    return _simpleLValue;
  }

  public void accept(IReferenceVisitor visitor) {
    visitor.visit(this);
  }

  public Region getRegion(PathSimulationState simulationState) {
    return simulationState.getEnvironment().getRegion(_simpleLValue);
  }

  public void setRegion(SliceEnvironment.FlatMethodVariables methodVariables, Region region) {
    methodVariables.setRegion(_simpleLValue, region);
  }

}
