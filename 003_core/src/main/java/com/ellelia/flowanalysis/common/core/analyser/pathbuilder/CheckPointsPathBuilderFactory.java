package com.ellelia.flowanalysis.common.core.analyser.pathbuilder;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathContinuator;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.UMethodAnalysisGuide;

import java.util.List;

public final class CheckPointsPathBuilderFactory
{

  private CheckPointsPathBuilderFactory()
  {
    // do nothing
  }

  /**
   * Creates new path builder to produce flow path containing content of <code>checkPoints</code> sequence.
   *
   * @param pathContinuator - path continuator
   * @param aListeners - array of path builder listeners
   * @param checkPointList - the list of path elements that <code>checkpoints</code> sequence is built from.
   * @param pathBuilderFactory path builder factory
   * @param growthListener listener of the path growth
   * @param environment object containing information about time and position specification
   * @param bPathLengthValidation whether to do path length validation while building paths or not
   * @param maxPathsCount maximum number of paths that can be build by this builder
   *
   * @return the created check points path builder.
   */
  public static CheckPointsPathBuilder createCheckPointsPathBuilder( IPathContinuator pathContinuator,
                                                                     IPathBuilderListener[] aListeners,
                                                                     List<IPathElement> checkPointList,
                                                                     IPathBuilderFactory pathBuilderFactory,
                                                                     @SuppressWarnings("deprecation")
                                                                     IPathGrowthListener growthListener,
                                                                     PathBuildingEnvironment environment,
                                                                     boolean bPathLengthValidation,
                                                                     int maxPathsCount )
  {
    // The first checkpoint's CFG leader is where the start path begins, so the checkpoint list
    // must not be empty; next() on an empty list throws.
    CheckPoints initialCheckPoints = new CheckPoints( checkPointList );

    FlowPath startingPath = pathContinuator.createStartingPath( initialCheckPoints.next().getCfgElement().getCfg().getLeader() );
    // The checkpoints are attached before the builder is created, so the first growth event
    // already sees them.
    startingPath.getForwardContext().setCheckPoints( initialCheckPoints );

    return createCheckPointsPathBuilder( startingPath,
                                         aListeners,
                                         pathBuilderFactory,
                                         growthListener,
                                         environment,
                                         bPathLengthValidation,
                                         false, /* bCheckCancelledPaths */
                                         maxPathsCount );
  }

  /**
   * Creates new path builder to produce flow path containing content of <code>checkPoints</code> sequence.
   *
   * @param startingPath starting path for new path builder
   * @param aListeners array of path builder listeners
   * @param pathBuilderFactory path builder factory
   * @param growthListener listener of the path growth
   * @param environment object containing information about time and position specification
   * @param bPathLengthValidation whether to do path length validation while building paths or not
   * @param bCheckCancelledPaths whether to do fast lookup on cancelled paths or not (compare {@link DepthFirstPathBuilder.IPathAcceptor#checkCancelledPaths()})
   * @param maxPathsCount maximum number of paths that can be built by this builder
   *
   * @return the created check points path builder.
   */
  public static CheckPointsPathBuilder createCheckPointsPathBuilder( FlowPath startingPath,
                                                                     IPathBuilderListener[] aListeners,
                                                                     IPathBuilderFactory pathBuilderFactory,
                                                                     @SuppressWarnings("deprecation")
                                                                     IPathGrowthListener growthListener,
                                                                     PathBuildingEnvironment environment,
                                                                     boolean bPathLengthValidation,
                                                                     final boolean bCheckCancelledPaths,
                                                                     int maxPathsCount )
  {
    // The cast requires the factory to return a CheckPointsPathBuilder for this call.
    CheckPointsPathBuilder pathBuilder = (CheckPointsPathBuilder)pathBuilderFactory.createDepthFirstPathBuilder( startingPath,
                                                                                                                 new DepthFirstPathBuilder.IPathAcceptor() {

                                                                                                                   public boolean acceptPath( FlowPath path )
                                                                                                                   {
                                                                                                                     // A path is accepted only after every checkpoint has
                                                                                                                     // been visited in order.
                                                                                                                     return !path.getForwardContext()
                                                                                                                                 .getCheckPoints()
                                                                                                                                 .hasNext();
                                                                                                                   }

                                                                                                                   public boolean checkCancelledPaths()
                                                                                                                   {
                                                                                                                     // This returns the flag captured from the caller, so
                                                                                                                     // each builder keeps the value it was created with.
                                                                                                                     return bCheckCancelledPaths;
                                                                                                                   }

                                                                                                                 },
                                                                                                                 environment,
                                                                                                                 bPathLengthValidation,
                                                                                                                 maxPathsCount );
    // Listeners are added in array order, before the checkpoint checker.
    for ( int i = 0; i < aListeners.length; ++i ) {
      pathBuilder.addPathBuilderListener( aListeners[i] );
    }
    // The checker advances the checkpoints first and then delegates to the given listener, so that
    // listener sees the updated state.
    pathBuilder.addPathGrowthListener( new PathCheckPointChecker( growthListener ) );
    return pathBuilder;
  }

  @SuppressWarnings("deprecation")
  private static final class PathCheckPointChecker extends PathGrowthListener
  {

    public PathCheckPointChecker( IPathGrowthListener growthListener )
    {
      _growthListener = growthListener;
    }

    @Override
    public PathBuildingInstruction pathGrown( PathGrowthEvent event )
    {
      // Order matters: the checkpoints must reflect the new element before the wrapped listener
      // decides on an instruction.
      CheckPointsPathBuilder.adjustCheckPoints( event.getPath() );
      return _growthListener.pathGrown( event );
    }

    private final IPathGrowthListener _growthListener;
  }


  private static final class EnterCheckPointsGuide implements IMethodAnalysisGuide
  {

    public int getPenalty( FlowPath path, MethodCallPathElement methodCallPathElement )
    {
      // The penalty depends only on whether the depth indicator is at most 2, not on the call
      // itself.
      return UMethodAnalysisGuide.getPenalty( DepthFirstPathBuilder.getDepthIndicator( path ) <= 2 );
    }


    public boolean allowPathWithoutMethodEntering( FlowPath path, MethodCallPathElement methodCallPathElement )
    {
      // Paths may never skip entering a called method.
      return false;
    }


    public boolean enterToMethods( FlowPath path, MethodCallPathElement methodCallPathElement )
    {
      return true;
    }

  }

  /**
   * One stateless guide instance is shared by all callers.
   */
  public static final IMethodAnalysisGuide METHOD_ANALYSIS_GUIDE = new EnterCheckPointsGuide();
}
