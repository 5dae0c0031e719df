/*
 * Test enforcer for backward simulation. Method entries whose target name contains "trigger" are
 * suspicious points. The matcher records the method holding an active suspicious point and starts
 * violation search. The detector stays inside that method but analyses every called method. It
 * reports a violation, using the descriptor's first error message pattern, when it simulates a
 * scope start belonging to that method.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.util.HashSet;

/**
 * Used for testing backward simulation.
 */
public final class PathTesterBackwardRuleEnforcer extends BackwardSimulationBasedRuleEnforcer {

  /**
   * Written by the matcher and read by the detector. It is null until an active suspicious point
   * is seen, so one must be recorded before the detector simulates a scope start.
   */
  private IModelMethod _mainMethod = null;

  public PathTesterBackwardRuleEnforcer(ParameterizableMap transformingRuleParameters, IRuleDescriptor descriptor) {
    super(transformingRuleParameters, descriptor);
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
    return new PathTesterSPMatcher(state);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new PathTesterViolationDetector(state);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    // The presentation is built with an empty element set and a null third argument.
    return new PredefinedPresentationProvider(violation, new HashSet<>(), null);
  }

  // calls of methods whose name contains "trigger" are suspicious points
  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement element) {
    if (element instanceof MethodEntering) {

      return ((MethodEntering)element).getTargetMethod()
                                      .getName()
                                      .contains("trigger");
    }
    return false;
  }

  private final class PathTesterSPMatcher extends ForwardSuspiciousPointMatcher {

    protected PathTesterSPMatcher(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void preInitialization(IPathElement element) {
      // The method is recorded and search activated only when the state is active for this
      // matcher.
      if (canBeSuspiciousPoint(element)) {
        final RuleState state = this.getState();
        if (state.isActive(this)) {
          // remember the method containing the suspicious point
          _mainMethod = element.getCfgElement()
                               .getCfg()
                               .getMethod();
          state.activateViolationSearch();
        }
      }
    }
  }

  private final class PathTesterViolationDetector extends ForwardViolationDetector {

    PathTesterViolationDetector(RuleState ruleState) {
      super(ruleState);

      // do not leave the analysed method
      getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
      // analyse all called methods
      getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
    }

    @Override
    public void postSimulation(IPathElement element) {
      // The violation is reported before the base postSimulation runs for the same element.
      if (element instanceof IScopeStart) {
        if (_mainMethod.equals(element.getCfgElement()
                                      .getCfg()
                                      .getMethod())) {
          // report on reaching the scope start of the method with the suspicious point
          violate(PathTesterBackwardRuleEnforcer.this, getDescriptor().getErrorMessagePatterns()[0]);
        }
      }
      super.postSimulation(element);
    }

    /**
     * Path processing continues unless the current element is a canceling instruction.
     */
    @Override
    public boolean shouldProcessFurther() {
      return !isCancelingInstruction();
    }
  }
}
