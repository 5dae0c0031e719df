/*
 * Base for symbolic memory regions, compared by object identity and numbered through IdCalculator.
 * Subclasses say whether they need deep cloning and how to make a fresh region of the same kind
 * for a simulation state.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic;

import com.ellelia.flowanalysis.common.cfg.id.IIdentifiable;
import com.ellelia.flowanalysis.common.cfg.id.IdCalculator;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

public abstract class Region implements IIdentifiable, IDeepCloneable {
  
  public final static Region[] EMPTY = new Region[0];

  @Override
  public final int getId() {
    return IdCalculator.get().getId(this);
  }
  
  @Override
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    Region clone = (Region)super.clone();
    clones.put(this, clone);
    return clone;
  }

  public abstract boolean needsCloning();

  public abstract Region createSimilarRegion(AbstractSimulationState simulationState);

  public Region shallowClone(AbstractSimulationState simulationState) {
    return createSimilarRegion(simulationState);
  }
  
  @Override
  public final String toString() {
    // Prints R followed by the id, e.g. R7 for id 7.
    return Character.toString('R') + getId();
  }

  public abstract void accept(IRegionVisitor regionVisitor);
  
  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  /**
   * Deep-clones a region only when it needsCloning; otherwise both copies share the same instance.
   */
  public static UDeepCloning.ElementCloner<Region> CLONER = 
      new UDeepCloning.ElementCloner<Region>() {
        @Override
        public Region cloneElement(IdentityHashMap clones, Region source) throws CloneNotSupportedException {
          return source.needsCloning() ? UDeepCloning.getClone(clones, source) : source;
        }
      };
}
