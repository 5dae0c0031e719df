package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;

/**
 * A {@link PathGrowthListener} that cancels path if one {@link IIfStatement}
 * is visited more than the limit specified by {@link NoElementRepetitionValidator#NoElementRepetitionValidator(int)}.
 * The path is considered infinite in this case.
 *
 */
public class NoElementRepetitionValidator extends PathGrowthListener {
  
  /**
   * @param repetitionLimit - number of maximal allowed visits of one {@link IIfStatement}.
   */
  public NoElementRepetitionValidator(int repetitionLimit) {
    _repetitionLimit = repetitionLimit;
  }

  /* (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.core.analyser.PathGrowthListener#pathGrown(com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent)
   */
  @Override
  public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
    IFlowPathElementPointer element = event.getLastAdded();
    IPathElement lastElement = element.getPathElement();
    if(!(lastElement.getCfgElement() instanceof IIfStatement)){
      return PathBuildingInstruction.CONTINUE_PATH;
    }
    PathGrowthEvent.Type direction = event.getGrowthType();
    // Starts at 1 when the just-added element itself pushes the stack, so earlier visits are
    // counted only at the same call level.
    int stackDepth = direction.isStackPush(lastElement) ? 1 : 0;
    IFlowPathIterator itInverse = event.getIteratorToPreviouslyAddedElements(element);
    //skip the just added source element...
    itInverse.next();
    int repetitionsCount = 0;
    while(itInverse.hasNext()){
      IPathElement currentElement = itInverse.next();
      // Identity comparison counts only the very same path element object, and only outside nested
      // calls.
      if (stackDepth == 0 && lastElement == currentElement){
        repetitionsCount++;
        // With a limit of 2, the third earlier occurrence cancels the path; the new element adds
        // one more visit.
        if (repetitionsCount > _repetitionLimit){
          return PathBuildingInstruction.CANCEL_PATH_REPEAT_ELEMENT;
        }
      }
      if (direction.isStackPush(currentElement)){
        stackDepth++;
      }else if (direction.isStackPop(currentElement)){
        if (stackDepth == 0){
          // A pop with no open push means the walk has left the current call frame, so older
          // elements are not counted.
          break;
        }
        stackDepth--;
      }
    }
    return PathBuildingInstruction.CONTINUE_PATH;
  }
  
  private final int _repetitionLimit;
}
