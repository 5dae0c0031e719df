package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.rule.HandlerPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.rule.HandlerViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

/**
 * Forward analysis enforcer whose violations come from the post processor rather than from
 * suspicious points.
 */
public class CppSignalHandlerRuleEnforcer extends ForwardRuleEnforcer {

	protected CppSignalHandlerRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
	}


	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
		return new ForwardSuspiciousPointMatcher(state);
	}

	@Override
	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		return new ForwardViolationDetector(state);
	}

	/**
	 * Return a {@link HandlerPresentationProvider} to present custom messages.
	 * It takes as first parameter the {@link IViolation} and as second
	 * parameter the default cause message. The point message depends on the
	 * type of the violation.
	 */
	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		// Assumes every violation passed here is a HandlerViolation, and the point message further
		// assumes a SignalHandlerViolation; any other type throws ClassCastException.
		return new HandlerPresentationProvider((HandlerViolation) violation, Messages.CAUSE_MESSAGE_SIGNAL) {

			@Override
			public String getPointMessage(IViolation viol) {
				// get the type information from violation
				switch (((CppSignalHandlerRulePostProcessor.SignalHandlerViolation) viol).getType()) {
					// Type 0 and 1 have their own point messages; every other type value falls
					// back to the third message.
					case 0:
						return Messages.SIGHAN_POINT_0;

					case 1:
						return Messages.SIGHAN_POINT_1;

					default:
						return Messages.SIGHAN_POINT_2;
				}
			}

		};
	}

	/**
	 * Return true if the given {@link IPathElement} can be considered as
	 * suspicious point for this rule. No element is a suspicious point here.
	 */
	@Override
	public boolean canBeSuspiciousPointImpl(IPathElement element) {
		// Because nothing is suspicious, the forward matcher and detector never report on their
		// own.
		return false;
	}

}
