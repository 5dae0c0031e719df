package com.ellelia.flowanalysis.common.core.analyser;

/**
 * Interface for path length validators.
 */
public interface IPathLengthValidator extends IPathGrowthListener, IPathValidator {

   /**
    * Increases (if possible) the maximum allowed path length by the given number of elements.
    *
    * @param lengthDelta number of elements
    */
   public void increaseMaximumPathLength( int lengthDelta );


   /**
    * Decreases the maximum allowed path length by the given number of elements.
    *
    * @param lengthDelta number of elements
    */
   public void decreaseMaximumPathLength( int lengthDelta );
}
