package com.ellelia.flowanalysis.common.core.analyser;

/**
 * Default implementation of path length validator. 
 */
public class PathLengthValidator extends PathGrowthListener implements
    IPathLengthValidator {

  /**
   * The bound is inclusive, so a limit of 3 accepts paths of size 0 to 3. It can be changed after
   * construction, and nothing keeps it from going negative, in which case every path is invalid.
   */
  protected int _maximumPathLength = 0;

  protected final PathBuildingInstruction _cancelInstruction;

  /**
   * Constructs path length validator.
   * @param maximumPathLength Maximum path length. Any path with a length 
   * not longer than that value is considered valid. 
   */
  public PathLengthValidator(int maximumPathLength) {
    this(maximumPathLength, PathBuildingInstruction.CANCEL_PATH_LENGTH);
  }  
  
  /**
   * Constructs path length validator with given cancel instruction.
   * @param maximumPathLength Maximum path length. Any path with a length 
   * not longer than that value is considered valid.
   * @param cancellingInstruction Path building instruction that should
   * be returned by call to pathGrown() method if currently generated path is
   * invalid. 
   */
  public PathLengthValidator(int maximumPathLength, 
                             PathBuildingInstruction cancellingInstruction) {
    _maximumPathLength = maximumPathLength;
    _cancelInstruction = cancellingInstruction;
  }
  
  public void decreaseMaximumPathLength(int lengthRemoved) {
    // There is no floor here. Removing more than the current limit makes it negative, and then
    // even an empty path fails isPathValid.
    _maximumPathLength -= lengthRemoved;  
  }

  public void increaseMaximumPathLength(int lengthAdded) {
    _maximumPathLength += lengthAdded;
  }  
  
  public boolean isPathValid(FlowPath path) {
    return path.getSize() <= _maximumPathLength;
  }
  
  /**
   * Checks if given path is invalid, and if so, returns cancel instruction
   * given while constructing an object. 
   */
  public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
    // Valid paths always continue. Invalid paths get whatever instruction was passed to the
    // constructor, which is CANCEL_PATH_LENGTH when the one-argument constructor is used.
    return (isPathValid(event.getPath())) ?
                                          PathBuildingInstruction.CONTINUE_PATH :
                                          _cancelInstruction;
  }
  
}
