/*
 * Checks one-argument equality methods whose parameter has the project root type and that call a
 * no-argument hash method declared on that type. The leader of such a method becomes the
 * suspicious point, where the matcher keeps path building inside the method and starts violation
 * search. The detector replaces each hash call's result with a synthetic integer, the same for
 * every call or a new one per call depending on the constructor flag, and records a violation for
 * each return statement that then evaluates to true. Violations are gathered per return element,
 * passed to the listener under the flag in postBuildPaths, and cleared when a suspicious point
 * finishes.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.SimpleRhsProcessor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.checker.rule.AbstractEqualHashCodesRule;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.UViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EqualHashCodesRuleEnforcer extends ForwardRuleEnforcer {

  private final boolean _shouldHashCodesBeDifferent;
  /**
   * Synthetic hash value: with the flag off every call yields 999999999; with it on the counter
   * goes up before use, so calls yield 1000000000, 1000000001 and so on, carrying on across paths
   * and suspicious points because the field lives on the enforcer.
   */
  private int _newHashCodeValue = 999999999;

  /**
   * Keyed by return element, so a return reached on several paths is recorded once; insertion
   * order is kept for reporting.
   */
  private Map<IPathElement, FAViolation> _violations = new LinkedHashMap<IPathElement, FAViolation>();

  public EqualHashCodesRuleEnforcer(
      ParameterizableMap methodConfigurationDescriptors,
      boolean shouldHashCodesBeDifferent) {
    super(methodConfigurationDescriptors);
    _shouldHashCodesBeDifferent = shouldHashCodesBeDifferent;
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation _violation) {
    return new PredefinedPresentationProvider(_violation, null, null);
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState ruleState) {
    return new EqualHashCodesSuspiciousPointMatcher(ruleState);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState ruleState) {
    return new EqualHashCodesViolationDetector(ruleState);
  }

  private final class EqualHashCodesSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher {

    EqualHashCodesSuspiciousPointMatcher(RuleState ruleState) {
      super(ruleState);
    }

    /**
     * Repeats the single-parameter test of canBeSuspiciousPointImpl; when it passes and this
     * matcher is active, path building neither leaves the method through its exit nor enters
     * callees. Returns true in every case so the element is still simulated.
     */
    @Override
    public boolean preSimulation(IPathElement pathElement) {
      if (EqualHashCodesRuleEnforcer.this.canBeSuspiciousPoint(pathElement)) {
        IControlFlowElement cfgElement = pathElement.getCfgElement();
        IMethodCfg methodCfg = cfgElement.getCfg();
        MethodParameterScope parameterScope = methodCfg.getParameterScope();
        if (parameterScope == null) {
          return true;
        }
        IParameter[] parameters = parameterScope.getParameters();
        if (parameters == null || parameters.length != 1) {
          return true;
        }
        RuleState ruleState = getState();
        if (ruleState.isActive(this)) {
          EqualHashCodesRuleEnforcer.this
              .getPathBuildingEnvironment()
              .setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
          EqualHashCodesRuleEnforcer.this
              .getPathBuildingEnvironment()
              .setMethodAnalysisGuide(IMethodAnalysisGuide.DONT_ENTER);
          ruleState.activateViolationSearch();
        }
      }
      return true;
    }
  }

  private final class EqualHashCodesViolationDetector extends ForwardViolationDetector {

    private EqualHashCodesViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    /**
     * Set at the first hash call seen by this detector and never cleared; return statements are
     * checked only after it.
     */
    private boolean isHashCodeMethodDetected = false;

    /**
     * Stops the path once the current instruction cancels it.
     */
    @Override
    public final boolean shouldProcessFurther() {
      return !isCancelingInstruction();
    }

    @Override
    public void postSimulation(IPathElement pathElement) {
      super.postSimulation(pathElement);

      if (pathElement instanceof MethodExit) {
        MethodExit methodExit = (MethodExit) pathElement;
        if (EqualHashCodesRuleEnforcer.this.isItHashCodeMethod(methodExit.getTargetMethod())) {
          isHashCodeMethodDetected = true;
          ILValue definedVariable = methodExit.getDefinedVariable();
          Region definedVariableRegion =
              USimulationStateReading.getRegion(getPath().getSimulationState(), definedVariable);
          // The call's result region is overwritten with an integer constant of the result's type,
          // so later hash comparisons see known values: equal ones when the flag is off, distinct
          // ones when it is on.
          IntegerConstant integerConstant =
              IntegerConstant.get(definedVariable.getType(), BigInteger.valueOf(getHashCodeValue()));
          IAssignmentSimulator assignSimulatorNotNull =
              SimpleRhsProcessor.INSTANCE.process(integerConstant, getSimulationContext());
          assignSimulatorNotNull.simulate(getSimulationContext(), definedVariableRegion);
        }
      } else if (isHashCodeMethodDetected
          && pathElement instanceof IReturnStatement
          && !_violations.containsKey(pathElement)) {
        // The guide can return null when the value is undetermined; only a definite true records a
        // violation.
        Boolean returnValue =
            EqualHashCodesRuleEnforcer.this
                .getPathBuildingEnvironment()
                .getPathBuildingGuide()
                .getBooleanValue(
                    getState().getSimulationState(),
                    ((IReturnStatement) pathElement).getReturnedValue());
        if (returnValue != null && returnValue) {
          // Validation may reject the violation and return null, in which case nothing is stored.
          FAViolation violation =
              UViolation.getFAViolationWithValidation(
                  new Violation(
                      new FinishedFlowPath(getPath()),
                      EqualHashCodesRuleEnforcer.this,
                      EqualHashCodesRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0]),
                  EqualHashCodesRuleEnforcer.this);
          if (violation != null) {
            _violations.put(pathElement, violation);
          }
        }
      }
    }

    private int getHashCodeValue() {
      if (_shouldHashCodesBeDifferent) {
        _newHashCodeValue++;
      }
      return _newHashCodeValue;
    }
  }

  @Override
  public void postBuildPaths() {
    super.postBuildPaths();
    // A single-entry map ties the collected violations to the flag, so the listener can tell which
    // mode produced them.
    final Map<Boolean, List<FAViolation>> violationsMap =
        Collections.singletonMap(_shouldHashCodesBeDifferent, new ArrayList<FAViolation>(_violations.values()));
    getListener().ruleEnforcerDataFound(getDescriptor().getRuleDescription().getRuleId(), violationsMap);
  }

  @Override
  public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
    super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
    // Violations belong to one suspicious point; clearing here starts the next point empty.
    _violations.clear();
  }

  private IModelGeneralType getObjectType(IModelMethod method) {
    // The project's root type as a general type; both the parameter check and the declaring-type
    // check compare against it.
    return method.getProject().getRootType().toGeneralType();
  }

  /**
   * A method qualifies only if it has the rule's equals method name and exactly one parameter of
   * the root type; null, another name, another parameter count or another parameter type are
   * rejected.
   */
  @Override
  public boolean canContainSuspiciousPoint(IModelMethod method) {
    if (method == null) {
      return false;
    }
    final AbstractEqualHashCodesRule rule = (AbstractEqualHashCodesRule) getDescriptor();
    if (!rule.getEqualsMethodName().equals(method.getName())) {
      return false;
    }
    IModelGeneralType[] types = method.getParameterGeneralTypes();
    if (types.length != 1) {
      return false;
    }
    if (!getObjectType(method).equals(types[0])) {
      return false;
    }
    return true;
  }

  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement pathElement) {
    IControlFlowElement cfgElement = pathElement.getCfgElement();
    IMethodCfg methodCfg = cfgElement.getCfg();
    IModelMethod method = methodCfg.getMethod();
    // Only the leader of a qualifying method that contains at least one hash call can start
    // analysis, and its CFG must expose exactly one parameter.
    if (canContainSuspiciousPoint(method)
        && UControlFlowElement.isMethodLeader(cfgElement)
        && isHashCodeMethodCalledInsideThatMethod(methodCfg)) {
      MethodParameterScope parameterScope = methodCfg.getParameterScope();
      if (parameterScope == null) {
        return false;
      }
      IParameter[] parameters = parameterScope.getParameters();
      if (parameters != null && parameters.length == 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Scans the method's CFG elements for a call whose target passes isItHashCodeMethod, stopping at
   * the first one.
   */
  private boolean isHashCodeMethodCalledInsideThatMethod(IMethodCfg methodCfg) {
    IControlFlowElement[] methodCfgElements = methodCfg.getElements();
    for (final IControlFlowElement element : methodCfgElements) {
      if (element instanceof IMethodCall) {
        if (isItHashCodeMethod(((IMethodCall) element).getTargetMethod())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A hash method must have the rule's hash method name, no parameters and a primitive return
   * type, and must be declared on the root type itself.
   */
  private boolean isItHashCodeMethod(IModelMethod method) {
    return method.getName().equals(((AbstractEqualHashCodesRule) getDescriptor()).getHashCodeMethodName())
        && method.getParameterGeneralTypes().length == 0
        && method.getReturnGeneralType().isPrimitive()
        && method.getDeclaringType().toGeneralType().equals(getObjectType(method));
  }
}
