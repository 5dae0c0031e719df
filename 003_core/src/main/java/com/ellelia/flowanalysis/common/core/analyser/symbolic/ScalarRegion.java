/*
 * Region for a single value of a fixed general type, treated as immutable: shallowClone and
 * deepClone return the same object and needsCloning is false, so cloned states share it.
 * createSimilarRegion is how a distinct region is made, by asking the state for a new scalar
 * region of the same type.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public class ScalarRegion extends Region {

  public ScalarRegion(IModelGeneralType type) {
    _type = type;
  }

  public final IModelGeneralType getType() {
    return _type;
  }
  
  @Override
  public Region createSimilarRegion(AbstractSimulationState simulationState) {
    return simulationState.createScalarRegion(_type);
  }

  @Override
  public Region shallowClone(AbstractSimulationState simulationState) {
    return this;
  }

  /**
   * Unlike Region.deepClone, it does not register itself in clones.
   */
  @Override
  public final IDeepCloneable deepClone(IdentityHashMap clones) {
    return this;
  }

  @Override
  public boolean needsCloning() {
    return false;
  }
  
  @Override
  public final void accept(IRegionVisitor regionVisitor) {
    regionVisitor.visitScalarRegion(this);
  }

  private final IModelGeneralType _type;
}
