/*
 * Test rule for the path tester engine. Any method leader may be a suspicious point, and the
 * matcher switches on violation search when it is active there. Creating the detector sets the
 * shared path building environment to never exit methods and to analyse all methods. Entering any
 * method whose name contains "trigger" records a violation carrying the descriptor's first error
 * message pattern.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.util.HashSet;

/**
 *
 * This rule enforcer is for testing path tester engine. Given the occurrence of the "trigger" word inside the invoked
 * method name, it generates violation.
 */
public final class PathTesterForwardRuleEnforcer extends ForwardRuleEnforcer
{

  public PathTesterForwardRuleEnforcer(ParameterizableMap ruleParameters, IRuleDescriptor descr)
  {
    super(ruleParameters, descr);
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state)
  {
    return new PathTesterSPMatcher(state);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state)
  {
    return new PathTesterViolationDetector(state);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation)
  {
    // Presentation is built from the violation alone, with an empty set and null as the other
    // arguments.
    return new PredefinedPresentationProvider(violation, new HashSet<>(), null);
  }

  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement pathElem)
  {
    // Only elements whose CFG element is a method leader qualify.
    return UControlFlowElement.isMethodLeader(pathElem.getCfgElement());
  }

  private final class PathTesterSPMatcher extends ForwardSuspiciousPointMatcher
  {

    protected PathTesterSPMatcher(RuleState ruleState)
    {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement pathElement)
    {
      // Violation search is switched on only when this matcher is active in the rule state; the
      // base preSimulation runs in every case.
      if(PathTesterForwardRuleEnforcer.this.canBeSuspiciousPoint(pathElement))
      {
        RuleState state = getState();
        if(state.isActive(this))
        {
          state.activateViolationSearch();
        }
      }
      return super.preSimulation(pathElement);
    }
  }

  private final class PathTesterViolationDetector extends ForwardViolationDetector
  {

    PathTesterViolationDetector(RuleState ruleState)
    {
      super(ruleState);
      // These calls change the enforcer's shared environment each time a detector is created, not
      // just this detector.
      PathTesterForwardRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
      PathTesterForwardRuleEnforcer.this.getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
    }

    /**
     * Generates a violation when the entered method's name contains "trigger" (case sensitive).
     */
    @Override
    public boolean preSimulation(IPathElement element)
    {
      if(element instanceof MethodEntering)
      {
        MethodEntering method = (MethodEntering) element;
        String methodName = method.getTargetMethod().getName();
        if(methodName.contains("trigger"))
        {
          // Index 0 requires the descriptor to have at least one error message pattern.
          violateAndContinue(new PathTesterViolationTransition(getState(), PathTesterForwardRuleEnforcer.this, PathTesterForwardRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0]));
        }
      }
      return super.preSimulation(element);
    }

    @Override
    public boolean shouldProcessFurther()
    {
      // Processing goes on unless a canceling instruction is pending.
      return !isCancelingInstruction();
    }
  }

  private class PathTesterViolationTransition extends RuleListener.ViolationTransition
  {

    private static final long serialVersionUID = 1L;
    private final String/*                        */_sMessage;

    protected PathTesterViolationTransition(RuleState ruleState, IRuleEnforcer enforcer, String sMessage)
    {
      super(ruleState, enforcer);
      _sMessage = sMessage;
    }

    @Override
    public void apply(RuleState ruleState)
    {
      // The path is cloned so the finished path does not change as the live path grows.
      FinishedFlowPath path = new FinishedFlowPath(ruleState.getPath().clone());
      // The violation starts at the cloned path's violation beginning pointer and is marked with
      // 'P'.
      Violation violation = new Violation(path, path.getFlowPath().getViolationBeginningPointer(), PathTesterForwardRuleEnforcer.this, _sMessage, 'P');
      ruleState.getRuleListener().getViolationCheckResult().setViolation(violation);
      RuleState state = getState();
      if(state != null)
      {
        // The violation is also copied to this transition's own rule state when it has one, so
        // both listeners hold the same result.
        state.getRuleListener().getViolationCheckResult().setViolation((Violation) ruleState.getRuleListener().getViolationCheckResult().getViolation());
      }
    }

    @Override
    protected String getErrorMessage()
    {
      return _sMessage;
    }
  }
}
