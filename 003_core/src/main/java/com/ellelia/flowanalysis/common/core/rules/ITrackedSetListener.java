package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

/**
 * Listener attached to a tracked set; implementations must be deep-cloneable so they follow the
 * set when analysis state is cloned.
 */
public interface ITrackedSetListener extends IDeepCloneable
{
  /**
   * An listener that does nothing.
   */
  public static final ITrackedSetListener EMPTY = new ITrackedSetListener()
  {
    public void trackingCopied(Region _master, Region _slave){}
    public String toString(){return "";}
    public void causeRegionFound(Region _causeRegion){}
    public void regionRemoved(Region _region){}
    // The no-op listener carries no state, so cloning returns the shared instance itself.
    public IDeepCloneable deepClone(IdentityHashMap _clones) throws CloneNotSupportedException {return EMPTY;}
  };
  
  /**
   * Called from trackingCopied method of the tracked set this listener is attached to.
   */
  public void trackingCopied(Region master, Region slave);

  /**
   * Find if causeRegion is somehow related to internal listener's region.
   */
  public void causeRegionFound( Region causeRegion );

  /**
   * Called, when a certain region has been removed from the tracked set.
   */
  public void regionRemoved( Region region );

}
