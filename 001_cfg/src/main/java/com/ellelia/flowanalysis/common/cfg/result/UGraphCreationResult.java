package com.ellelia.flowanalysis.common.cfg.result;

import java.util.Collection;

/**
 * Utility class for {@link IGraphCreationResult}.
 *
 */
public class UGraphCreationResult {

  /**
   * Constructor.
   */
  private UGraphCreationResult() {
    // private constructor
  }

  /**
   * Transforms collection of {@link IGraphCreationResult} objects to array.
   *
   * @param graphCreationResults collection of graph creation results
   *
   * @return array of {@link IGraphCreationResult} objects
   */
  public static IGraphCreationResult[] toArray(Collection<IGraphCreationResult> graphCreationResults) {
    // An empty collection returns the shared EMPTY array, so callers must not rely on getting a
    // fresh array each time. Non-empty results are sized exactly to the collection.
    int size = graphCreationResults.size();

    return (size == 0) ? IGraphCreationResult.EMPTY : graphCreationResults.toArray(new IGraphCreationResult[size]);
  }

}
