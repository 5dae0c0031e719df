/*
 * Reports a call to a method from the forbidden-method model when the shared lock analyzer shows
 * at least one lock held, unless the call breaks a constraint from an optional correct-value
 * model. The detector looks only at method entries, asks the CommonThreadDataRuleEnforcer set
 * through setAdditionalAnalyzer for the held locks, and places the violation at the path position
 * of the last lock in that list.
 */
package com.ellelia.flowanalysis.common.core.rules.trs;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.rules.CorrectValuesConstraintResolver;
import com.ellelia.flowanalysis.common.core.rules.IRequiringAdditionalAnalyzerRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataRuleEnforcer.LockInfo;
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

public class TshlRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer implements IRequiringAdditionalAnalyzerRuleEnforcer {

	/**
	 * Built from the forbidden-method XML models once per enforcer.
	 */
	private final AbstractMethodMatcher<ModelMethodDescriptor>	_forbiddenCallMatcher;
	/**
	 * Stays FALSE_MATCHER unless a correct-value model stream is passed to the constructor.
	 */
	private IMethodCallMatcher<ModelMethodDescriptor> _correctValueMatcher = IMethodCallMatcher.FALSE_MATCHER;

	private CommonThreadDataRuleEnforcer	_commonThreadDataRuleEnforcer;

	public TshlRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream modelUrl) {
		super(parameters, descriptor);

		IModelersBuilder<ModelMethodDescriptor> builder = new MultithreadingRuleParameters().getModelersBuilder(
				UModels.getXmlModels(ModelAspectId.FORBIDDEN_METHOD_MODEL));
		_forbiddenCallMatcher = builder.getModeler(ModelAspectId.FORBIDDEN_METHOD_MODEL);
			
		// The stream is read only here, through CorrectValuesConstraintResolver; a null stream
		// leaves the default matcher in place.
		if (modelUrl != null) {
			IModelersBuilder<ModelMethodDescriptor> correctValueBuilder = (new CorrectValuesConstraintResolver()).getModelersBuilder(new InputStream[] { modelUrl });
			_correctValueMatcher = new MethodCallMatcher<ModelMethodDescriptor>(correctValueBuilder.getModeler(ModelAspectId.CORRECT_VALUE_MODEL));
		}

	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new TshlViolationDetector(state);
	}

	@Override
	public void setAdditionalAnalyzer(IRuleEnforcer additionalAnalyzer) {
		// Must run before any forbidden call is simulated, because the detector reads the lock
		// list through this field; the cast rejects any other analyzer type with
		// ClassCastException.
		_commonThreadDataRuleEnforcer = (CommonThreadDataRuleEnforcer) additionalAnalyzer;
	}

	private class TshlViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		protected TshlViolationDetector(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			// The base detector always runs first, and its result is returned on every branch.
			boolean bResult = super.preSimulation(element);
			if (!(element instanceof MethodEntering)) {
				return bResult;
			}
			MethodEntering methodEntering = (MethodEntering) element;
			IModelMethod targetMethod = methodEntering.getTargetMethod();

			if (_forbiddenCallMatcher.match(targetMethod)) {
				List<LockInfo> lockInfo = _commonThreadDataRuleEnforcer.getActualLocks();
				// A violation needs at least one held lock and no broken correct-value constraint
				// for this call; a call that breaks a constraint is not reported.
				if (lockInfo.size() > 0 && !ULValueConstraint.isAnyConstraintBroken(_correctValueMatcher, getState(), methodEntering)) {
					String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], targetMethod.getName());
					// The last lock in the list locates the report, so with two locks listed the
					// second one's path position is used.
					violateAndContinueFlow(sMessage, lockInfo.get(lockInfo.size() - 1).getPathPosition());
				}
			}
			return bResult;
		}
	}
}
