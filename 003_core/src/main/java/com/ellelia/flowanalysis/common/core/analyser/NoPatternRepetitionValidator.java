package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.common.UObject;

/**
 * Checks if path contains a repeated pattern.
 */
public class NoPatternRepetitionValidator extends PathGrowthListener {

  private PathGrowthEvent _event = null;

  /**
   * Indicates that pattern for the last added element is repeated, but
   * found CFG element (previously added to path) is already in other method invocation context.
   * 
   * Assumption: During single loop fragment traverse, we could leave method with empty stack only once - at the end of pattern.
   */
  private boolean _leftMethod = false;
  /**
   * Index of previous found element - we count elements to end of the loop fragment.
   */
  private int _index = 0;

  /**
   * minimal length of path to start pattern searching mechanism
   */
  private static final int _MIN_PATH_LEN = 4;

  /**
   * Results of comparePatterns.
   */
  private final static int _PATTERN_REPETITION_FOUND = -1;
  private final static int _END_OF_PATH_REACHED = 1;
  private final static int _INEQUALITY_FOUND = 2;
  
  @Override
  public PathBuildingInstruction pathGrown(PathGrowthEvent e) {
    // Reset per event because findTheSame sets it and the second lookup depends on it.
    _leftMethod = false;
    _event = e;
    if( _event.getPath().getSize() < _MIN_PATH_LEN ) {
      return PathBuildingInstruction.CONTINUE_PATH;
    }

    ISimulationContext sc = e.getPath().getSimulationContext();
    // A loop executor may decide first; a non-null instruction overrides the pattern search.
    if( sc != null ) {
      PathBuildingInstruction instruction = sc.getLoopExecutor().handlePatternRepetition( sc );
      if( instruction != null ) { 
        return instruction;
      }
    }
    IFlowPathElementPointer first = _event.getLastAdded();
    
    // The last element must already occur at least twice on the path for a repeat to be possible.
    int elementCount = _event.getPath().getCountMap().getOrDefault( first.getPathElement().getCfgElement(), 0 );
    if( elementCount < 2 ) {
      return PathBuildingInstruction.CONTINUE_PATH;
    }
    
    IFlowPathElementPointer second = findTheSame( first, true );
    if( second == null ) {
      return PathBuildingInstruction.CONTINUE_PATH;
    }
    // Saved because the next findTheSame overwrites _index; it is the distance to the second
    // occurrence, used as the pattern length.
    int current_index = _index;

    int result = comparePatterns( first, second, 0 );
    if( result == _PATTERN_REPETITION_FOUND ) {
      return PathBuildingInstruction.CANCEL_PATH_REPEAT_PATTERN;
    } else if( result == _END_OF_PATH_REACHED ){
      return PathBuildingInstruction.CONTINUE_PATH;
    } else {
      //inequality was found - try to compare with later occurrence
      if( elementCount < 3 ) {
        return PathBuildingInstruction.CONTINUE_PATH;
      }
      // Walks back from the second occurrence, allowed to cross a method exit only if the first
      // search already left the method.
      IFlowPathElementPointer third = findTheSame( second, _leftMethod );
      if( third != null ) {
        result = comparePatterns( first, third, current_index );
        if( result == _PATTERN_REPETITION_FOUND ) {
          return PathBuildingInstruction.CANCEL_PATH_REPEAT_PATTERN;
        }        
      }
      return PathBuildingInstruction.CONTINUE_PATH;
    }
  }

  /**
   * This method compares two sequences going back from the given elements to check if they form a repeated pattern.
   * 
   * @param first first element to start compare patterns.
   * @param second second element to start compare patterns.
   * @param loopFragmentLength length of the loop fragment, 0 if not limited.
   * @return _PATTERN_REPETITION_FOUND - if a pattern repetition was found,
   *         _END_OF_PATH_REACHED - if the beginning of the path was reached,
   *         _INEQUALITY_FOUND - if the sequences differ.
   */
  private int comparePatterns( IFlowPathElementPointer first, IFlowPathElementPointer second, int loopFragmentLength ) {
    // Walks both pointers backwards in step; reaching the start element from the first pointer
    // means a whole cycle matched.
    IFlowPathElementPointer last = second;
    int comparedElementsCount = 2;
    do {
      first = _event.getPreviousAddedElement( first );
      second = _event.getPreviousAddedElement( second );

      // special handling for do-while loop which triggers PR on first loop iteration
      if( UObject.equals( first, last ) )
      {
        IControlFlowElement cfe = last.getPathElement().getCfgElement();
        boolean bShouldReportPatternRepetition = true;
        // For a do-while condition a repeat counts only if the elements before the cycle also
        // match, otherwise the first iteration alone would trigger it.
        if( cfe instanceof IIfStatement && UControlFlowElement.isDoWhile( (IIfStatement)cfe ) )
        {
          bShouldReportPatternRepetition = first != null && second != null 
            && UPathElement.compareGraphElements( first.getPathElement(), second.getPathElement() );
        }
        if( bShouldReportPatternRepetition ) {
          return _PATTERN_REPETITION_FOUND;
        }
      }
      if( second == null ) {
        return _END_OF_PATH_REACHED;
      }
      if( loopFragmentLength > 0 ) {
        // With a limit, matching that many elements is enough to call it a repeat.
        if( comparedElementsCount >= loopFragmentLength ) {
          return _PATTERN_REPETITION_FOUND;
        }
      }
      comparedElementsCount++;
    } while( UPathElement.compareGraphElements( first.getPathElement(), second.getPathElement() ) );

    return _INEQUALITY_FOUND;
  }

  /**
   * Searches backwards for an earlier element with the same graph element as first; sets _index to
   * the distance and _leftMethod if a method call boundary is crossed.
   */
  private IFlowPathElementPointer findTheSame( IFlowPathElementPointer first, boolean canLeaveMethodWithEmptyStack ) {
    //continue from the last...
    _index = 1;
    IFlowPathIterator iterator = _event.getIteratorToPreviouslyAddedElements( first );
    IPathElement element = iterator.next();
    int stackDepthBorder = 1;
    int stackDepth = 0;
    while( iterator.hasNext() ) {
      // create methodInvocations stack to detect situation
      // when we leave method with empty stack
      IPathElement currentElement = iterator.next();
      if( currentElement instanceof MethodCallPathElement ) {
        if( currentElement instanceof MethodExit ) {
          stackDepth--;
        } else {
          stackDepth++;
        }
        // we are left current method
        if( stackDepth == stackDepthBorder ) {
          _leftMethod = true;
          if( !canLeaveMethodWithEmptyStack ) {
            return null;
          }
        }
      }

      if( UPathElement.compareGraphElements( currentElement, element ) ) {
        return iterator.getPointerToLastReturned();
      }
      ++_index;
    }
    return null;
  }
}
