/*
 * Gathers per-method data for a timed-lock rule: calls that take a timed lock on a global mutex,
 * and calls that initialise a global mutex. Each initialisation is judged correct or incorrect by
 * whether its constant type argument contains mtx_timed. All three call matchers are built from
 * one model stream. When simulation reaches an element accepted by canBeSuspiciousPoint, the
 * nested matcher runs getData over that element's whole method CFG and passes the result to the
 * listener under the rule id. CppMtxTimedLockRulePostProcessor later builds the reports, and the
 * nested provider labels their path steps.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;

/**
 * Collects timed locks and mutex initializations on global variables, recording whether
 * each initialization uses a timed mutex type.
 */
public class CppMtxTimedLockEnforcer extends ForwardRuleEnforcer {

	/**
	 * Matches mutex initialisation calls; its descriptor marks the argument that is resolved to
	 * the initialised global variable.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _initMutexMatcher;
	/**
	 * Consulted only after _initMutexMatcher has found a variable, to locate the argument carrying
	 * the mutex type.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _initMutexTypeMatcher;
	private final IMethodCallMatcher<ModelMethodDescriptor> _timedLockMatcher;

	/**
	 * A constant type argument counts as a correct init when its text contains this substring
	 * anywhere, including inside a larger expression.
	 */
	private static final String _MTX_TIMED = "mtx_timed";

	public CppMtxTimedLockEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor,
			InputStream model) {
		super(parameters, descriptor);

		// The same aspect ids fetch the modelers below, so each id registered here must match its
		// getModeler call.
		IModelInterpreter[] aModelInterpreters = {
				new SingleAffectedValueInterpreter(ModelAspectId.ATTRIBUTE_INIT_MUTEX, "initMutex"), //$NON-NLS-1$
				new SingleAffectedValueInterpreter(ModelAspectId.ATTRIBUTE_INIT_MUTEX_TYPE, "initMutexType"), //$NON-NLS-1$
				new SingleAffectedValueInterpreter(ModelAspectId.OPEN_RESOURCE_MODEL, "open"), //$NON-NLS-1$
		};
		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model },
				aModelInterpreters);

		this._initMutexMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.ATTRIBUTE_INIT_MUTEX));
		this._initMutexTypeMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.ATTRIBUTE_INIT_MUTEX_TYPE));
		this._timedLockMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.OPEN_RESOURCE_MODEL));
	}

	/**
	 * Only method leaders qualify, so the whole-CFG scan in getData does not repeat at every
	 * element of a method.
	 */
	@Override
	protected boolean canBeSuspiciousPointImpl(IPathElement element) {
		return UControlFlowElement.isMethodLeader(element.getCfgElement());
	}

	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
		return new CppMtxTimedLockSPM(state);
	}

	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		return new CppMtxTimedLockPresentationProvider(violation.getPath());
	}

	/**
	 * Returns null because violations for this rule come from CppMtxTimedLockRulePostProcessor,
	 * built from the data collected in getData.
	 */
	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return null;
	}

	/**
	 * Adds data reporting before the base preSimulation and returns its result unchanged, so the
	 * simulation itself is unaffected.
	 */
	private final class CppMtxTimedLockSPM extends ForwardSuspiciousPointMatcher {

		private CppMtxTimedLockSPM(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			if (CppMtxTimedLockEnforcer.this.canBeSuspiciousPoint(element)) {
				// A new data object is built for each qualifying element and tagged with the rule
				// id; merging across methods happens outside this class.
				CppMtxTimedLockEnforcer.this.getListener().ruleEnforcerDataFound(
						CppMtxTimedLockEnforcer.this.getDescriptor().getRuleDescription().getRuleId(),
						CppMtxTimedLockEnforcer.this.getData(element.getCfgElement().getCfg(), getState()));
			}
			return super.preSimulation(element);
		}
	}

	/**
	 * Scans every element of the CFG in getElements order, independent of the path being
	 * simulated.
	 */
	private CppMtxTimedLockVariableData getData(IMethodCfg cfg, RuleState state) {
		CppMtxTimedLockVariableData data = new CppMtxTimedLockVariableData();

		for (IControlFlowElement element : cfg.getElements()) {
			if (element instanceof IMethodCall) {
				IMethodCall call = (IMethodCall) element;
				// One MethodEntering per call is the key for both the lock and any incorrect init,
				// and is later placed in the report path.
				MethodEntering methodEntering = new MethodEntering(call, call.getTargetMethod());

				/* Look for timed lock */
				GlobalVariable variable = getGlobalVariableFromDescriptor(_timedLockMatcher, call, state);
				if (variable != null) {
					data.addTimedLock(methodEntering, variable);
				}

				/* Look for init for timed lock */
				variable = getGlobalVariableFromDescriptor(_initMutexMatcher, call, state);
				if (variable != null) {
					// Only Constant affected values are judged. A non-constant type argument
					// leaves the init recorded as neither correct nor incorrect. Each constant is
					// judged on its own, so one call could add both kinds.
					ModelMethodDescriptor descriptor = _initMutexTypeMatcher.getAssociatedObject(call.getTargetMethod());
					for (ISimpleExpression expression : UAffectedElement.getAffectedElements(descriptor, call, state)) {
						if (expression instanceof Constant) {
							String constantExpression = ((Constant) expression).getExpression();
							// For example, mtx_recursive | mtx_timed gives a correct init, while
							// mtx_plain, or a constant with null text, gives an incorrect init at
							// this call.
							if (constantExpression != null && constantExpression.contains(_MTX_TIMED)) {
								data.addCorrectInit(variable);
							} else {
								data.addIncorrectInit(methodEntering, variable);
							}
						}
					}
				}
			}
		}

		return data;
	}

	/**
	 * Returns the first affected value that is a global variable, either directly or through a
	 * temporary holding its address. Null means the call concerns no global variable, and getData
	 * skips it.
	 */
	private static GlobalVariable getGlobalVariableFromDescriptor(
			IMethodCallMatcher<ModelMethodDescriptor> matcher, IMethodCall call, RuleState state) {
		ModelMethodDescriptor descriptor = matcher.getAssociatedObject(call.getTargetMethod());
		for (ISimpleExpression expression : UAffectedElement.getAffectedElements(descriptor, call, state)) {
			if (expression instanceof GlobalVariable) {
				return (GlobalVariable) expression;
			} else if (expression instanceof TemporaryVariable) {
				ISimpleExpression variable = getTemporaryVariableDefinitionVariable((TemporaryVariable) expression,
						call);
				if (variable instanceof GlobalVariable) {
					return (GlobalVariable) variable;
				}
			}
		}
		return null;
	}

	/**
	 * Walks backward from the call through single-predecessor elements to find temp = &x, and
	 * returns x; for t = &g; lock(t) the result is g. A definition of temp that is not an
	 * address-of is passed over. Null is returned at any element with zero or several
	 * predecessors.
	 */
	private static ISimpleExpression getTemporaryVariableDefinitionVariable(TemporaryVariable temp,
			IControlFlowElement element) {
		while (element.getPreviousFlowElements().length == 1) {
			element = element.getPreviousFlowElements()[0];
			if (element instanceof ISingleDefinition) {
				ISingleDefinition definition = (ISingleDefinition) element;
				if (temp.equals(definition.getDefinedVariable())) {
					IExpression definingExpression = definition.getDefiningExpression();
					if (definingExpression instanceof UnaryOperatorExpression) {
						UnaryOperatorExpression uoe = (UnaryOperatorExpression) definingExpression;
						if (uoe.getOperator() == UnaryOperator.ADDRESS) {
							return uoe.getValues()[0];
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Labels the post-processor's paths: the first element (the timed-lock call) shows CP, every
	 * MethodExit shows N, and each incorrect-init entering shows ! with the timed-lock comment.
	 */
	private class CppMtxTimedLockPresentationProvider extends AbstractPresentationProvider {

		protected CppMtxTimedLockPresentationProvider(FinishedFlowPath path) {
			super(path);
		}

		@Override
		public ElementPresentation getPresentation(IFlowPathElementPointer pathElement) {
			if (pathElement.getPathElement() instanceof MethodExit) {
				return new ElementPresentation("N"); //$NON-NLS-1$
			}
			if (!pathElement.hasPrevious()) {
				return new ElementPresentation("CP"); //$NON-NLS-1$
			}
			ElementPresentation presenation = new ElementPresentation("!"); //$NON-NLS-1$
			presenation.appendComment(Messages.MTX_TIMED_LOCK_COMMENT);
			return presenation;
		}

		@Override
		protected void calculatePresentations0() throws PresentationException {
			/* Nothing to do */
		}
	}
}
