/*
 * Grows flow paths level by level from one starting path until none can be extended. Each stage
 * asks the path continuator for the possible next elements of every path. It produces the extended
 * paths and keeps those that shouldProcessFurther allows. A path with no successors is reported as
 * finished, or as failed when the successor computation caught an exception. Building stops when a
 * stage reaches the maximum path count, when any new path yields a cancelling instruction, or when
 * the progress monitor is cancelled.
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
 * Path builder working in stages. At each stage all paths that can be prolonged (by one element) are grown
 * by one element. In other words, at each stage the source code is analyzed by one instruction and all paths
 * that were already calculated are prolonged by this instruction.
 */
public class BreadthFirstPathBuilder extends ReusablePathBuilder {

   public BreadthFirstPathBuilder( IPathContinuator pathContinuator ) {
      super( pathContinuator );
   }

   @Override
   protected void buildPaths0( final FlowPath startingPath, final IProgressMonitor progressMonitor ) {
      // The starting path is checked like any other; if its instruction does not add it to the
      // list, the loop below never runs.
      final PathBuildingInstruction pb = shouldProcessFurther( startingPath, false );
      List<FlowPath> paths = new ArrayList<FlowPath>();
      pb.apply( paths, startingPath );
      // Each pass replaces the whole frontier with the paths grown from it, so the loop ends once
      // every path has finished or been dropped.
      while( !paths.isEmpty() ) {
         paths = growPaths( paths, progressMonitor );
         // The limit is checked only after a full stage is built. For example, with a limit of
         // 100, a stage that yields 120 paths is reported as cancelled with all 120, and building
         // ends.
         if( paths.size() >= getMaxPathsCount() ) {
            notifyPathBuildingCancelled( PathsNumberValidator.getInstance(),
                                         PathBuildingInstruction.CANCEL_PATH_BUILDING_COUNT,
                                         paths );
            return;
         }

         // Cancellation inside growPaths also yields an empty list. This check ends the loop when
         // the stage itself came back non-empty.
         if( progressMonitor.isCanceled() ) {
            return;
         }
      }
   }

   /**
    * Builds the next stage: each path's surviving extensions are kept in their own list, and
    * combine turns these lists into the new frontier.
    */
   private List<FlowPath> growPaths( Collection<FlowPath> paths, IProgressMonitor progressMonitor ) {
      List<List<FlowPath>> results = new ArrayList<List<FlowPath>>();
      IPathContinuator pathContinuator = getPathContinuator();

      for( FlowPath path: paths ) {
         FollowingElementsBuilder followingElementsBuilder = pathContinuator.getFollowingElementsBuilder( path );
         Collection<PathBuildingContext> followingElements = followingElementsBuilder.getFollowingFlowElements();
         // No successors means the path either ended normally or the successor computation failed;
         // either way it is reported here and not carried into the next stage.
         if( followingElements.isEmpty() ) {
            if( followingElementsBuilder.wasExceptionCaught() ) {
               exceptionCaughtDuringFollowingElementsComputation( path );
            }
            else {
               notifyPathFinished( path, followingElementsBuilder.getFinishedPathIndicator() );
            }
            continue;
         }

         ExtendedPathsIterator extendedPathsIterator = new ExtendedPathsIterator( path,
                                                                                  followingElements,
                                                                                  pathContinuator );
         List<FlowPath> resultForOnePath = new ArrayList<FlowPath>();
         // The first extension is taken before hasNext is checked, which relies on the non-empty
         // followingElements checked above.
         do {
            if( progressMonitor.isCanceled() ) {
               return Collections.emptyList();
            }

            FlowPath newPath = extendedPathsIterator.next();
            PathBuildingInstruction res = shouldProcessFurther( newPath,
                                                                followingElementsBuilder.exitedToUnknownCallPoints() );
            // One cancelling result discards the whole stage, including paths already grown from
            // other parents, and the empty list ends building.
            if( res.isBuildingCancelingInstruction() ) {
               return Collections.emptyList();
            }
            res.apply( resultForOnePath, newPath );

         } while( extendedPathsIterator.hasNext() );

         // Parents whose extensions were all rejected add nothing, so combine sees only non-empty
         // groups.
         if( !resultForOnePath.isEmpty() ) {
            results.add( resultForOnePath );
         }
      }

      return combine( results );
   }

}
