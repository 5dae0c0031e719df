package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Checks if path contains recursion.
 */
public final class NoRecursionValidator extends PathGrowthListener
{
  private NoRecursionValidator() {
  }

  @Override
  public PathBuildingInstruction pathGrown( PathGrowthEvent e ) {
    IPathElement element = e.getLastAdded().getPathElement();
    CallStack methodCallStack = e.getPath().getForwardContext().getCallStack();

    // minimal path:
    // M0->M1->M0
    if( element instanceof MethodEntering && methodCallStack.size() >= 3 ) {
      // check if this is recursion on ICallSequence level, on MethodCall level
      // only (without specific method)

      // compared element
      int i = methodCallStack.size() - 1;
      // The newest frame's target is compared against every older frame; a null target never
      // matches.
      IModelMethod methodToEnter = methodCallStack.get( i ).getTargetMethod();
      // check all previous elements
      while( --i >= 0 ) {
        if( methodToEnter != null
          && methodToEnter.equals( methodCallStack.get( i ).getTargetMethod() ) ) {
          return PathBuildingInstruction.CANCEL_PATH_RECURSION;
        }
      }
    }
    return PathBuildingInstruction.CONTINUE_PATH;
  }
  
  /**
   * Stateless, so one shared instance serves all paths.
   */
  public static final IPathGrowthListener _INSTANCE = new NoRecursionValidator();
}
