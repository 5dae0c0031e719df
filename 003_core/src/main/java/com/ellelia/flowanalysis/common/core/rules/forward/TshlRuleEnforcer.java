/*
 * Reports a call to a method listed in the forbidden method model made while at least one lock is
 * held. The constructor builds the forbidden matcher from the XML models. When a stream is
 * supplied, it also builds a correct-value matcher whose constraints decide whether a matching
 * call is reported. The detector checks each method entry against both and places the violation at
 * the position of the last actual lock.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.rules.CommonLockRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.CorrectValuesConstraintResolver;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.util.List;

/**
 * Reports calls to methods from the forbidden method model made while a lock
 * is held.
 * 
 */
public class TshlRuleEnforcer extends CommonLockRuleEnforcer {

  private final AbstractMethodMatcher<ModelMethodDescriptor> _forbiddenCallMatcher;
  /**
   * Stays FALSE_MATCHER when no correct-value model stream is given.
   */
  private IMethodCallMatcher<ModelMethodDescriptor> _correctValueMatcher = IMethodCallMatcher.FALSE_MATCHER;

  public TshlRuleEnforcer(MultithreadingRuleParameters multiThreadingParams, ParameterizableMap parameters,
                          IRuleDescriptor descriptor, InputStream modelUrl) {
    super(multiThreadingParams, parameters, descriptor);
    
    IModelersBuilder<ModelMethodDescriptor> builder = multiThreadingParams.getModelersBuilder(UModels
      .getXmlModels(ModelAspectId.FORBIDDEN_METHOD_MODEL));
    _forbiddenCallMatcher = builder.getModeler(ModelAspectId.FORBIDDEN_METHOD_MODEL);

    // The stream is read only here, as the single model for the correct-value aspect.
    if (modelUrl != null) {
      IModelersBuilder<ModelMethodDescriptor> correctValueBuilder = new CorrectValuesConstraintResolver()
          .getModelersBuilder(new InputStream[] {modelUrl});
      _correctValueMatcher = new MethodCallMatcher<ModelMethodDescriptor>(correctValueBuilder
          .getModeler(ModelAspectId.CORRECT_VALUE_MODEL));
    }
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new TshlViolationDetector(state);
  }

  private class TshlViolationDetector extends CommonLockRuleViolationDetector {

    protected TshlViolationDetector(RuleState ruleState) {
      super(ruleState);
    }

    /**
     * Returns the inherited result unchanged; only MethodEntering elements can add a violation.
     */
    public boolean preSimulation(IPathElement element) {      
      boolean bResult = super.preSimulation(element);
      if (!(element instanceof MethodEntering)) {
        return bResult;
      }

      MethodEntering methodEntering = (MethodEntering) element;
      IModelMethod targetMethod = methodEntering.getTargetMethod();
      if (_forbiddenCallMatcher.match(targetMethod)) {
        List<LockInfo> lockInfo = ((CommonLockRuleState) getState()).getActualLocks();
        if (lockInfo.size() > 0) {
          // A report is made only when isAnyConstraintBroken returns false for this call against
          // the correct-value matcher.
          if (!ULValueConstraint.isAnyConstraintBroken(_correctValueMatcher, getState(), methodEntering)) {
            String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
              new Object[] {targetMethod.getName()});
  
            // The violation points at the last lock in getActualLocks, and the message's one
            // argument is the called method's name.
            violateAndContinueFlow(sMessage, lockInfo.get(lockInfo.size() - 1).getPathPosition());
          }
        }
      }
      
      return bResult;
    }
  }
}
