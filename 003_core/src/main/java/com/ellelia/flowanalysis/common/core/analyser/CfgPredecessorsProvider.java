/*
 * Finds, for a control-flow element, every element that can run before it, and caches the answer
 * per element. The search follows the declared previous elements and adds exceptional edges. An
 * element that starts a catch block can be reached from anywhere in its try block. An element that
 * starts a finally block can be reached from anywhere in the try block and its catch blocks. The
 * search gives up with an empty set when the time validator reports its limit.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public final class CfgPredecessorsProvider {

   /**
    * A plain HashMap with no locking, so one instance must not be shared by concurrent callers.
    */
   private final Map<IControlFlowElement, Set<IControlFlowElement>> _predecessorsMap = new HashMap<IControlFlowElement, Set<IControlFlowElement>>();

   /**
    * Results are computed once per element. An empty set returned because of the time limit is
    * cached too, so later calls for that element also get it.
    */
   public Set<IControlFlowElement> getPossiblePredecessors( IControlFlowElement element, ITimeValidator timeValidator ) {
      Set<IControlFlowElement> predecessors = _predecessorsMap.get( element );
      if( predecessors == null ) {
         predecessors = calculatePossiblePredecessors( element, timeValidator );
         _predecessorsMap.put( element, predecessors );
      }
      return predecessors;
   }

   private Set<IControlFlowElement> calculatePossiblePredecessors( IControlFlowElement element,
                                                                   ITimeValidator timeValidator ) {
      _PROFILER.start();
      try {
         Set<IControlFlowElement> predecessors = new HashSet<IControlFlowElement>();
         Queue<IControlFlowElement> newPredecessors = new LinkedList<IControlFlowElement>();
         // The element itself is in the result, so the set is never empty unless the time limit
         // cut the search short.
         predecessors.add( element );

         // Breadth-first walk: the element is expanded first, then each queued predecessor; poll
         // returns null on an empty queue, which ends the loop.
         for( IControlFlowElement current = element; current != null; current = newPredecessors.poll() ) {
            ArrayList<IControlFlowElement> previousElements = getPreviousElements( current );
            for( int i = 0; i < previousElements.size(); i++ ) {
               IControlFlowElement previousElement = previousElements.get( i );
               // Set.add is true only for elements not seen yet, so each element is queued once
               // and cycles such as loops cannot repeat forever.
               if( predecessors.add( previousElement ) ) {
                  newPredecessors.add( previousElement );
               }
            }
            // Checked after each expansion, so a long search is abandoned between elements, and no
            // partial result is returned.
            if( timeValidator.isTimeLimitReached() ) {
               return Collections.emptySet();
            }
         }
         return predecessors;
      }
      finally {
         _PROFILER.stop();
      }
   }

   /**
    * The returned list may hold duplicates of the normal predecessors; the visited set in the
    * caller ignores them.
    */
   private ArrayList<IControlFlowElement> getPreviousElements( IControlFlowElement element ) {
      IControlFlowElement[] previousElements = element.getPreviousFlowElements();
      ArrayList<IControlFlowElement> result = new ArrayList<>( Arrays.asList( previousElements ) );
      addPreviousElementsWithExceptionalFlow( result, element );
      return result;
   }

   private void addPreviousElementsWithExceptionalFlow( ArrayList<IControlFlowElement> result,
                                                        IControlFlowElement element ) {
      // Climbs through the enclosing exception blocks as long as the element is the first element
      // of each. A nested block's leader can also be the leader of the block around it.
      for( IExceptionBlock exceptionBlock = element.getContainingBlock();
           exceptionBlock != null;
           exceptionBlock = exceptionBlock.getContainingBlock() ) {
         // Exceptional edges enter a block only at its leader; an element that does not start the
         // current block gets none from it or from outer blocks.
         if( !exceptionBlock.getLeader().equals( element ) ) {
            return;
         }
         // A finally block can be entered after any element of its try block or any of its catch
         // blocks, so all of their elements count as predecessors.
         if( exceptionBlock instanceof IFinallyBlock ) {
            IFinallyBlock finallyBlock = (IFinallyBlock)exceptionBlock;
            ITryBlock tryBlock = finallyBlock.getTryBlock();
            collectExceptionBlockElements( result, tryBlock );
            for( ICatchBlock catchBlock: tryBlock.getCatchBlocks() ) {
               collectExceptionBlockElements( result, catchBlock );
            }
         }
         else {
            // For example, if the element starts a catch block whose try block holds five
            // elements, all five are added, since an exception may be thrown at any of them.
            if( exceptionBlock instanceof ICatchBlock ) {
               ICatchBlock catchBlock = (ICatchBlock)exceptionBlock;
               collectExceptionBlockElements( result, catchBlock.getTryBlock() );
            }
         }
      }
   }

   private static void collectExceptionBlockElements( ArrayList<IControlFlowElement> elements,
                                                      IExceptionBlock exceptionBlock ) {
      for( IControlFlowElement element: exceptionBlock ) {
         elements.add( element );
      }
   }

   private static final PerformanceMeter _PROFILER = UProfiler.getMeter( CfgPredecessorsProvider.class.getSimpleName() + ".calculatePredecessors" );

}
