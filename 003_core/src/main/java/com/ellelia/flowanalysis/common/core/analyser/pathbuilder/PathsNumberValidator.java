package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthListener;

/**
 * This class handle over paths limit growth of analysed paths.
 */
public final class PathsNumberValidator extends PathGrowthListener {

  /**
   * Private constructor of the singleton.
   */
  private PathsNumberValidator()
  {}

  public static PathsNumberValidator getInstance()
  {
    return _INSTANCE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PathBuildingInstruction pathGrown( PathGrowthEvent event )
  {
    // Calling pathGrown on this singleton always throws UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  /**
   * Created eagerly, so getInstance always returns the same instance with no synchronization
   * needed.
   */
  private static final PathsNumberValidator _INSTANCE = new PathsNumberValidator();
}
