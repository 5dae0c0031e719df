/*
 * Tainted-data enforcer variant that also reports array allocations and decides which calls the
 * propagation guide follows from a model read from an input stream. Violations whose message
 * pattern is one of two injection patterns keep the inherited presentation. Any other violation
 * gets a presentation with a fixed array-allocation point message, anchored at the path element
 * where the violation begins. The guide skips every call except those whose resolved target method
 * matches an entry for the "propagate" aspect in the loaded model.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.language.models.security.Messages;

import java.io.InputStream;

public class TaintedDataAllocationRuleEnforcer extends TaintedDataRuleEnforcer {

	public TaintedDataAllocationRuleEnforcer(TaintedDataMatchersBundle matchersBundle, ParameterizableMap parameters, InputStream propagationModelUrls, IRuleDescriptor descriptor) {
		super(matchersBundle, parameters, descriptor);
		// The guide is set after the base constructor, so it replaces any guide the base set up.
		setPropagationGuide(new TaintedDataAllocationPropagationFragment(propagationModelUrls));
	}

	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		// Only these two patterns fall through to the parent; any other pattern is presented as an
		// allocation violation.
		if (violation.getErrorMessagePattern().equals(Messages.JavaTaintedDataRule_INJECTION_OF_TO) || violation.getErrorMessagePattern().equals(Messages.TaintedDataRule_MessagePattern)) {
			return super.getPresentationProvider(violation);
		} else {
			return new TaintedDataAllocationPresentationProvider(violation);
		}
	}

	private static class TaintedDataAllocationPresentationProvider extends PredefinedPresentationProvider {

		public TaintedDataAllocationPresentationProvider(IViolation violation) {
			// The element where the violation begins is the anchor; the second argument is passed
			// as null.
			super(violation, null, violation.getBeginning().getPathElement());
		}

		@Override
		public String getPointMessage(IViolation violation) {
			// Every point of such a violation shows the same message.
			return com.ellelia.flowanalysis.common.core.rules.Messages.TAINTED_DATA_ARRAY_ALLOCATION_POINT;
		}

	}

	@Override
	protected boolean shouldReportOnArrayAllocation() {
		return true;
	}

	private static class TaintedDataAllocationPropagationFragment extends MethodPropagationGuide {
		/**
		 * Matches calls against the methods listed under the propagation aspect of the loaded
		 * model.
		 */
		private final IMethodCallMatcher<ModelMethodDescriptor> _methodToPropagateMatcher;

		public TaintedDataAllocationPropagationFragment(InputStream propagationModelUrls) {
			// A single interpreter reads the "propagate" entries of the model into the propagation
			// aspect.
			IModelInterpreter[] modelInterpreters = new IModelInterpreter[] {new SimpleModelAspectInterpreter(ModelAspectId.PROPAGATION_METHOD_MODEL, "propagate")}; //$NON-NLS-1$
			// The model is built from the one given stream only.
			IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] {propagationModelUrls}, modelInterpreters);
			_methodToPropagateMatcher = new MethodCallMatcher<ModelMethodDescriptor>(builder.getModeler(ModelAspectId.PROPAGATION_METHOD_MODEL));
		}

		@Override
		public boolean shouldBeSkipped0(MethodCallPathElement methodCall, SimulationBasedRuleEnforcer.RuleState ruleState) {
			IModelMethod targetMethod = methodCall.getTargetMethod();
			if (targetMethod != null) {
				if (_methodToPropagateMatcher.match(methodCall.getMethodCall(), targetMethod)) {
					return false;
				}
			}
			return true;
		}
	}
}
