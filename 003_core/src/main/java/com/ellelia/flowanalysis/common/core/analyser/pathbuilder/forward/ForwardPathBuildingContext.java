/*
 * Path-building context for forward growth that carries a forward exception-handling context and a
 * replaceable set of check points. Both take part in equals and hashCode along with the base
 * state, so replacing the check points changes how the context compares and hashes. The clone
 * method also clones the check points object, and dump adds the check points to the base output.
 */
package com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward;

import com.ellelia.flowanalysis.common.cfg.dumper.CfeDumper;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CheckPoints;
import com.ellelia.flowanalysis.common.util.IStringConstants;

import java.util.Collections;

/**
 * Extends {@link PathBuildingContext} for needs of
 * forward {@link FlowPath} building.
 *
 */
public final class ForwardPathBuildingContext extends PathBuildingContext
{

  /**
   * @param currentElement
   * @param currentCallStack
   * @param eh
   */
  public ForwardPathBuildingContext(IPathElement currentElement, CallStack currentCallStack, ForwardEHContext eh) {
    // The exception-handling context goes to the base constructor and is also kept here with its
    // forward type, so getEHContext returns it without a cast.
    super(currentElement, currentCallStack, eh);
    _ehContext=eh;
  }
 
  public ForwardPathBuildingContext(IPathElement element){
    // A fresh start has an empty call stack and the unknown forward exception-handling context.
    this(element, new CallStack(), UnknownForwardEHContext.INSTANCE);
  }
  
  public ForwardEHContext getEHContext(){
    return _ehContext;
  }
  
  /**
   * Set new checkpoints for this context.
   * Note, that {@link #equals(Object)} and {@link #hashCode()} uses checkpoints to compare different instances.
   * @param checkpoints
   */
  public void setCheckPoints(CheckPoints checkpoints){
    // The hash code changes with the check points, so a context already stored in a hashed
    // collection would no longer be found there after this call.
    _checkPoints = checkpoints;
  }
  
  public CheckPoints getCheckPoints(){
    return _checkPoints;
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.core.analyser.PathBuildingContext#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if(!super.equals(obj))
    {
      return false;
    }
    ForwardPathBuildingContext other = (ForwardPathBuildingContext)obj;
    return _checkPoints.equals(other._checkPoints) && _ehContext.equals(other._ehContext);
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.core.analyser.PathBuildingContext#hashCode()
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result ^= _checkPoints.hashCode();
    result ^= _ehContext.hashCode();
    return result;
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.core.analyser.PathBuildingContext#dump(com.ellelia.flowanalysis.common.cfg.dumper.CfeDumper)
   */
  @Override
  public String dump(CfeDumper cfeDumper) {
    StringBuilder result = new StringBuilder(super.dump(cfeDumper));
    result.append("Check points: ");
    result.append(_checkPoints.dump(cfeDumper));
    result.append(IStringConstants.LINE_SEPARATOR);
    return result.toString();
  }
  
  /* (non-Javadoc)
   * @see com.ellelia.flowanalysis.common.core.analyser.PathBuildingContext#clone()
   */
  @Override
  public ForwardPathBuildingContext clone() {
    ForwardPathBuildingContext clone = (ForwardPathBuildingContext)super.clone();
    // The copy gets its own cloned check points instead of the original's instance.
    clone._checkPoints = _checkPoints.clone();
    return clone;
  }
  
  private final ForwardEHContext _ehContext;
  /**
   * Starts with check points built from an empty list, so equals, hashCode and dump find a
   * non-null value here unless setCheckPoints is given null.
   */
  private CheckPoints _checkPoints = new CheckPoints(Collections.EMPTY_LIST);

}
