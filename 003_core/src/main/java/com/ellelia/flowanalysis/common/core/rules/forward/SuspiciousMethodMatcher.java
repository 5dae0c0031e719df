/*
 * Watches for suspicious method entries and hands control to a violation cause detector. On each
 * MethodEntering the subclass may supply a detector. While one is held, postSimulation activates
 * it in the rule state and suspiciousPointFound reports true; otherwise both defer to the parent.
 * SuspiciousMethodQualifier is such a detector: it waits for the exit of the call it was created
 * for and decides there whether the point is suspicious.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;

/**
 * A suspicious point detector which activates another rule listener when a
 * suspicious method is entered.
 */

public abstract class SuspiciousMethodMatcher
extends ForwardSuspiciousPointMatcher
{
  private RuleListener _violationCauseDetector = null;
  
  
  
  protected SuspiciousMethodMatcher(SimulationBasedRuleEnforcer.RuleState ruleState)
  {
    super(ruleState);
  }
  
  
  
  @Override  
  public void preInitialization( IPathElement pathElement )
  {
    if ( pathElement instanceof MethodEntering ) {
      MethodEntering methodCall = (MethodEntering)pathElement;
      // A null result clears any earlier detector; other element kinds keep the last one.
      _violationCauseDetector = getViolationCauseDetector(methodCall);
    }
  }
  

  protected abstract RuleListener getViolationCauseDetector(MethodEntering methodCall);

  
  @Override
  public void postSimulation( IPathElement pathElement )
  {
    if(_violationCauseDetector != null){
      getState().activate( _violationCauseDetector );
    }else {
      super.postSimulation(pathElement);
    }
  }

  
  @Override
  public boolean suspiciousPointFound()
  {
    if (_violationCauseDetector != null) {
      return true;
    } else {
      return super.suspiciousPointFound();
    }
  }

  

  public static abstract class SuspiciousMethodQualifier
  extends ForwardViolationCauseDetector
  {
    private boolean _bShouldProcessFurther = true;
    private final MethodCallPathElement _suspiciousPointCandidate;
    
    
    
    protected SuspiciousMethodQualifier(SimulationBasedRuleEnforcer.RuleState ruleState, MethodCallPathElement suspiciousMethod)
    {
      super(ruleState);
      _suspiciousPointCandidate = suspiciousMethod;
    }



    @Override
    protected final boolean suspiciousPointFound(IPathElement pathElement)
    {
      if ( !(pathElement instanceof MethodExit) ) {
        return false;
      }

      MethodExit methodExit = (MethodExit)pathElement;
      
      // Exits of other calls, including nested ones, are ignored; the match relies on the method
      // call objects' equals.
      if ( !_suspiciousPointCandidate.getMethodCall().equals(methodExit.getMethodCall()) ) {
        return false;
      }

      // Until the matching exit is seen, shouldProcessFurther stays true; afterwards it equals
      // this verdict.
      _bShouldProcessFurther = isSuspiciousPoint(methodExit);

      return _bShouldProcessFurther;
    }
    
    
    public abstract boolean isSuspiciousPoint(MethodExit methodExit); 
    

    @Override
    public final boolean shouldProcessFurther()
    {
      return _bShouldProcessFurther;
    }
    
    
    public final MethodCallPathElement getSuspiciousMethodEntering() 
    {
      return _suspiciousPointCandidate;
    }
  }
  
}
