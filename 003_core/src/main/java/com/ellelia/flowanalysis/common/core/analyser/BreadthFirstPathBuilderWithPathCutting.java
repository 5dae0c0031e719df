/*
 * Grows flow paths level by level, like the plain breadth-first builder. When a stage would exceed
 * the maximum path count, it drops the offending parents instead of stopping. Within a stage,
 * parents are handled in order and a running count of accepted paths is kept. A parent whose
 * extensions would push that count over the limit is set aside as a copy of the parent path, and
 * later parents may still fit. The set-aside parents from all stages are reported together as
 * count-cancelled once building ends normally.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.ExtendedPathsIterator;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.PathsNumberValidator;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Path builder working in stages with possibility of path cutting.
 */
public class BreadthFirstPathBuilderWithPathCutting extends ReusablePathBuilder {

   public BreadthFirstPathBuilderWithPathCutting( IPathContinuator pathContinuator ) {
      super( pathContinuator );
   }

   @Override
   protected void buildPaths0( final FlowPath startingPath, final IProgressMonitor progressMonitor ) {
      final PathBuildingInstruction pb = shouldProcessFurther( startingPath, false );
      List<FlowPath> paths = new ArrayList<FlowPath>();
      // Collects the parents cut in every stage; it is reported only after the loop, so a monitor
      // cancellation returns before anything is reported.
      List<FlowPath> countCancelledPaths = new ArrayList<FlowPath>();
      pb.apply( paths, startingPath );
      while( !paths.isEmpty() ) {
         // There is no count check between stages, because growPaths already keeps each stage
         // within the limit.
         paths = growPaths( paths, progressMonitor, countCancelledPaths );
         if( progressMonitor.isCanceled() ) {
            return;
         }
      }
      if( countCancelledPaths.size() > 0 ) {
         notifyPathBuildingCancelled( PathsNumberValidator.getInstance(),
                                      PathBuildingInstruction.CANCEL_PATH_BUILDING_COUNT,
                                      countCancelledPaths );
      }
   }

   private List<FlowPath> growPaths( Collection<FlowPath> paths,
                                     IProgressMonitor progressMonitor,
                                     List<FlowPath> countCancelledPaths ) {
      List<List<FlowPath>> results = new ArrayList<List<FlowPath>>();
      // Counts the paths accepted so far in this stage; rejected groups do not add to it.
      int resultsSize = 0;
      IPathContinuator pathContinuator = getPathContinuator();

      for( FlowPath path: paths ) {
         FollowingElementsBuilder followingElementsBuilder = pathContinuator.getFollowingElementsBuilder( path );
         Collection<PathBuildingContext> followingElements = followingElementsBuilder.getFollowingFlowElements();
         if( followingElements.isEmpty() ) {
            if( followingElementsBuilder.wasExceptionCaught() ) {
               exceptionCaughtDuringFollowingElementsComputation( path );
            }
            else {
               notifyPathFinished( path, followingElementsBuilder.getFinishedPathIndicator() );
            }
            continue;
         }

         FlowPath clonedPath = null;
         // The copy is made only when this parent's successor count could push the stage over the
         // limit. The copy is taken before the iterator produces extensions, and it is what gets
         // recorded if the group is rejected.
         if( resultsSize+followingElements.size() > getMaxPathsCount() ) {
            clonedPath = path.clone();
         }

         ExtendedPathsIterator extendedPathsIterator = new ExtendedPathsIterator( path,
                                                                                  followingElements,
                                                                                  pathContinuator );
         List<FlowPath> resultForOnePath = new ArrayList<FlowPath>();
         do {
            if( progressMonitor.isCanceled() ) {
               return Collections.emptyList();
            }

            FlowPath newPath = extendedPathsIterator.next();
            PathBuildingInstruction res = shouldProcessFurther( newPath,
                                                                followingElementsBuilder.exitedToUnknownCallPoints() );
            // A cancelling instruction still abandons the whole stage, as in the plain builder.
            if( res.isBuildingCancelingInstruction() ) {
               return Collections.emptyList();
            }
            res.apply( resultForOnePath, newPath );

         } while( extendedPathsIterator.hasNext() );

         if( !resultForOnePath.isEmpty() ) {
            // A parent's extensions are kept or dropped as a group. For example, with a limit of
            // 10 and 8 paths accepted, a parent with 3 extensions gives 11, more than 10, so the
            // group is dropped and the count stays 8. A later parent with 2 extensions still fits.
            if( (resultsSize+resultForOnePath.size()) > getMaxPathsCount() ) {
               countCancelledPaths.add( clonedPath );
            }
            else {
               results.add( resultForOnePath );
               resultsSize += resultForOnePath.size();
            }
         }
      }

      return combine( results );
   }

}
