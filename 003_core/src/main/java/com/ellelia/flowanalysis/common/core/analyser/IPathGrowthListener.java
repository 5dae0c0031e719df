package com.ellelia.flowanalysis.common.core.analyser;

/**
 * Interface for some path growth listeners. Methods of this interface should be fast and do not
 * consume an amount of memory that depends on path length, stack size, or path tree size
 * because they are called everytime a path element is added to a path or removed from it.
 */
public interface IPathGrowthListener {
   /**
    * This method is called when a path building logic instruction is being about to be selected.
    *
    * @param event information about path growth
    * @return instruction to build next path element
    */
   public PathBuildingInstruction pathGrown( PathGrowthEvent event );


   /**
    * Returns whether the listener is not <code>null</code>.
    *
    * @return <code>false</code> if it is known that listener is <code>null</code>, <code>true</code> otherwise
    */
   public boolean isNotNull();
}
