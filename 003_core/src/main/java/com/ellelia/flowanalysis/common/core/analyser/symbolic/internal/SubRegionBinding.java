/*
 * Abstract base linking a Region to the CompoundRegion that contains it, with each subclass
 * supplying the key that identifies the sub-region within its container. Deep cloning copies both
 * references through the shared clone map, so cloned region graphs stay consistent.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.internal;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public abstract class SubRegionBinding implements IDeepCloneable {

  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    // The clone is put in the map before its fields are cloned, so any cycle leading back to this
    // binding resolves to this same clone.
    final SubRegionBinding clone = (SubRegionBinding) super.clone();
    clones.put(this, clone);
    clone._containingRegion = UDeepCloning.getClone(clones, _containingRegion);
    clone._region = UDeepCloning.getClone(clones, _region);
    return clone;
  }

  protected SubRegionBinding(Region region, CompoundRegion compoundRegion) {
    _region = region;
    _containingRegion = compoundRegion;
  }

  public final Region getRegion() {
    return _region;
  }

  public abstract Object getSubRegionKey();

  public final CompoundRegion getContainingRegion() {
    return _containingRegion;
  }

  private Region _region = null;
  private CompoundRegion _containingRegion = null;
}
