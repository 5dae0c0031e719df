/*
 * Implements a forward simulation rule that reports a method flagged as no-return when a path
 * reaches that method's end normally. Suspicious points are leaders of no-return methods. While
 * the matcher is active, it restarts violation search before each simulated element. The detector
 * changes the enforcer's path-building environment so every method is analysed and none is exited,
 * and it checks only the terminal scope end of the outermost method. A path is excused if an
 * exception is in flight at the exit or if it entered another no-return method.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathIterator;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Iterator;

public class NoReturnRuleEnforcer extends ForwardRuleEnforcer {

  public NoReturnRuleEnforcer(ParameterizableMap ruleParametersMap, IRuleDescriptor ruleDescriptor)
  {
    super(ruleParametersMap, ruleDescriptor);
  }

  /**
   * Only leaders of methods flagged as "no-return" can be suspicious points.
   */
  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement pathElem) {
    IControlFlowElement cfgElem = pathElem.getCfgElement();
    // A leader qualifies only if both tests pass. For example, flags with the L_FLAG_NO_RETURN bit
    // clear mask to 0, so even an interesting leader yields false.
    return UControlFlowElement.isInterestingMethodLeader(cfgElem) && (cfgElem.getCfg().getMethod().getFlags() & UFlags.L_FLAG_NO_RETURN) != 0L;
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState ruleState) {
    return new NoReturnSPMatcher(ruleState);
  }

  @Override
  protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
    return new NoReturnViolationDetector(ruleState);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation v) {
    return new PredefinedPresentationProvider(v, null, null, null, null, true);
  }

  private final class NoReturnSPMatcher extends ForwardSuspiciousPointMatcher {

    protected NoReturnSPMatcher(SimulationBasedRuleEnforcer.RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public boolean preSimulation(IPathElement pathElem) {
      SimulationBasedRuleEnforcer.RuleState ruleState = getState();
      //restart violation search
      if(ruleState.isActive(this)) {
        // Violation search is re-enabled before every element while this matcher is active, and
        // only then does control pass to the base matcher.
        ruleState.activateViolationSearch();
      }
      return super.preSimulation(pathElem);
    }
  }

  /**
   * Walks the path from its start and returns true at the first MethodEntering that has the
   * no-return bit, either on the callee's own flags or on the call element's flags. All other
   * element kinds are skipped, so a path with no method entries yields false.
   */
  public static boolean areNoReturnThirdPartyMethodsOnPath(FlowPath p) {
    IFlowPathIterator it = p.iterator();
    // The path iterator is used through raw java.util.Iterator casts, so it must implement
    // Iterator or the cast throws ClassCastException.
    while(((Iterator) it).hasNext()) {
      IPathElement elem = (IPathElement) ((Iterator) it).next();
      if(!(elem instanceof MethodEntering)) {
        continue;
      }
      MethodEntering ent = (MethodEntering)elem;
      if((ent.getTargetMethod().getFlags() & UFlags.L_FLAG_NO_RETURN) != 0L) {
        return true;
      }
      if((ent.getMethodCall().getFlags() & UCfeFlags.NO_RETURN) != 0L) {
        return true;
      }
    }
    return false;
  }

  //reports reaching the end of a no-return method unless an exception is thrown
  //or another no-return method was entered on the path
  private final class NoReturnViolationDetector extends ForwardViolationDetector {

    /**
     * Building a detector overwrites shared settings on the enclosing enforcer's path-building
     * environment, so they take effect once createViolationDetector has run and apply to every
     * later path.
     */
    protected NoReturnViolationDetector(SimulationBasedRuleEnforcer.RuleState arg) {
      super(arg);
      //Force special settings: analyze all methods and never exit them.

      NoReturnRuleEnforcer.this.getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
      NoReturnRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
    }

    @Override
    public boolean preSimulation(IPathElement elem) {
      if (elem instanceof IScopeEnd) {
        IScopeEnd end = (IScopeEnd)elem;

        // Scope ends that are not method terminals skip all checks and go straight to the base
        // class.
        if(UControlFlowElement.isMethodTerminal(elem.getCfgElement())) {
          // Requiring exactly one frame on the call stack limits the check to the outermost
          // method. For example, a helper returning inside a no-return method ends at stack size 2
          // and is ignored. The MethodParameterScope test selects the scope end that belongs to
          // the method itself.
          if(this.getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() == 1
              && end.getScope() instanceof MethodParameterScope) {
            // A non-null thrown type on method exit means the method is left by an exception, and
            // that is allowed. Either excuse hands off to the base class without reporting.
            if(getPath().getForwardContext().getEHContext().exitMethod().getCurrentThrownType() != null
                || areNoReturnThirdPartyMethodsOnPath(getPath())) {
              return super.preSimulation(elem);
            }
            // The message uses the first error pattern, formatted with the method's name as the
            // single argument. After reporting, control still falls through to the base
            // preSimulation.
            violate(NoReturnRuleEnforcer.this, UFormat.format(NoReturnRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], new Object[]{elem.getCfgElement().getCfg().getMethod().getName()}));
          }
        }
      }
      return super.preSimulation(elem);
    }

    @Override
    public boolean shouldProcessFurther() {
      // Further processing stops as soon as the current instruction is a canceling one.
      return !isCancelingInstruction();
    }
  }
}
