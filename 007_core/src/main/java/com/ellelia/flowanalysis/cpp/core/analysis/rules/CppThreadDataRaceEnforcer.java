/*
 * Finds data races in code that runs from thread entry functions. Each path whose first method is
 * registered as a "thread_entry" handler is checked at every simulated element while no lock is
 * held. A report is raised for uses of non-atomic, non-excluded globals, of tracked pointer or
 * by-reference parameters, and of values whose region equals a global's region. Calls to methods
 * the model marks as unwanted are reported too. Used values are cached per CFG by initCfg, and
 * both caches are cleared after each suspicious point. Lock state comes from the enforcer passed
 * to setAdditionalAnalyzer, which must be set before simulation starts.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.checker.rule.HandlerViolation;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRequiringAdditionalAnalyzerRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ValueNotUsedVisitor;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.trs.CommonThreadDataRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.util.UMessage;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.UModelMatching;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.UCollections;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("deprecation")
public class CppThreadDataRaceEnforcer
		extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
		implements IRequiringAdditionalAnalyzerRuleEnforcer {

	/**
	 * Matches calls to methods marked unwanted_method_call in the model passed in; a match on a
	 * MethodEntering gives message index 1.
	 */
	private final IMethodCallMatcher<ModelMethodDescriptor> _matcher;
	/**
	 * Open and close lock matchers from the mutex model. Elements that call either are cached with
	 * no used values, so lock operations never report.
	 */
	private final AbstractMethodMatcher<ModelMethodDescriptor> _openLockMatcher;
	private final AbstractMethodMatcher<ModelMethodDescriptor> _closeLockMatcher;
	/**
	 * When true, the thread entry method's pointer and by-reference parameters are tracked as
	 * shared regions.
	 */
	private final boolean _reportOnParameters;
	/**
	 * Global names this wildcard matcher accepts are never reported.
	 */
	private final ISimpleMatcher<?> _excludedMatcher;
	/**
	 * Per CFG element, the values it uses; filled by initCfg and emptied after each suspicious
	 * point.
	 */
	private Map<IControlFlowElement, Set<ILValue>> _usedVariables = new HashMap<IControlFlowElement, Set<ILValue>>();
	/**
	 * CFGs already loaded into _usedVariables, so initCfg runs at most once per CFG between
	 * clears.
	 */
	private Set<IMethodCfg> _analyzedCfgs = new HashSet<>();

	/**
	 * Parameter keys read by the constructor.
	 */
	public static final String REPORT_ON_PARAMETERS = "reportOnParam"; 
	public static final String EXCLUDED = "excluded"; 
	
	/**
	 * Supplies the locks currently held; read on every non-exit element in preSimulation.
	 */
	private CommonThreadDataRuleEnforcer _commonThreadDataRuleEnforcer;
	
	public CppThreadDataRaceEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream model) {
		super(parameters, descriptor);
		// A single interpreter maps the model's unwanted_method_call entries to the
		// UNWANTED_METHOD_CALL aspect, the only modeler read from this builder.
		IModelInterpreter[] aModelInterpreters = new IModelInterpreter[]{
				new SingleAffectedValueInterpreter(ModelAspectId.UNWANTED_METHOD_CALL, "unwanted_method_call")
		};

		IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{ model }, aModelInterpreters);

		this._matcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.UNWANTED_METHOD_CALL));
		
		// The lock matchers come from the shared mutex XML models, not from the stream passed in.
		IModelersBuilder<ModelMethodDescriptor> lockBuilder = (new MultithreadingRuleParameters()).getModelersBuilder(UModels.getXmlModels(ModelAspectId.MUTEX_MODEL));
		this._openLockMatcher = lockBuilder.getModeler(ModelAspectId.OPEN_RESOURCE_MODEL);
		this._closeLockMatcher = lockBuilder.getModeler(ModelAspectId.CLOSE_RESOURCE_MODEL);
		
		_reportOnParameters = parameters.getBooleanValue(REPORT_ON_PARAMETERS);
		String sPattern = parameters.getStringValue(EXCLUDED);
		// The parameter text gets the wild: prefix, so it is matched as a wildcard pattern against
		// global names.
		_excludedMatcher = (ISimpleMatcher<?>)UModelMatching.createSimpleMatcher("wild:" + sPattern, true); //$NON-NLS-1$
	}

	@Override
	public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
		// Both caches must be cleared together: a CFG left marked as analyzed without its cached
		// elements would give preSimulation a null set to iterate.
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
		this._usedVariables.clear();
		this._analyzedCfgs.clear();
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new CppThreadDataRaceViolationDetector(state);
	}

	public void setAdditionalAnalyzer(IRuleEnforcer additionalAnalyzer) {
		// The cast requires a CommonThreadDataRuleEnforcer; any other type fails here with
		// ClassCastException.
		this._commonThreadDataRuleEnforcer = (CommonThreadDataRuleEnforcer) additionalAnalyzer;
	}
	
	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		return new CppThreadDataRacePresentationProvider(violation);
	}

	/**
	 * Per-path detector. Its constructor decides whether the path's first method is a registered
	 * thread entry and, if so, seeds the tracked parameter regions.
	 */
	private class CppThreadDataRaceViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
		
		/**
		 * The registration call that makes the first method a thread entry; when it is null, no
		 * element of the path is checked.
		 */
		private final IMethodCall _registrationCall;
		
		protected CppThreadDataRaceViolationDetector(RuleState ruleState) {
			super(ruleState);
			Set<IMethodCall> threadFunctionCalls = getPathBuildingEnvironment().getHandlersMap().getHandlerRegistrations(ruleState.getPath().getFirstPathElement().getCfgElement().getCfg().getMethod(), "thread_entry");
			if (!UCollections.isEmpty(threadFunctionCalls)) {
				if (_reportOnParameters) {
					// Assumes the path's first CFG element is an IScopeStart whose scope members
					// are the method's parameters.
					IScopeStart scopeStart = (IScopeStart) ruleState.getPath().getFirstPathElement().getCfgElement();
					for (IScopedVariable parameter : scopeStart.getScope().getMembers()) {
						// Both pointer and by-reference parameters go into the default tracked
						// set. Pointers are also marked as waiting for a dereference, so their
						// region cannot report index 2 while that mark stays.
						if (UModelGeneralType.isPointerOrByRef(parameter.getType())) {
							if (parameter.getType().isPointer()) {
								getState().addRegionWaitingForPointerDeref(USimulationState.getRegion(getPath().getSimulationContext(), parameter));
							}
							getState().getDefaultTrackedSet().add(USimulationState.getRegion(getPath().getSimulationContext(), parameter));
						}
					}
				}
				// With several registrations, only the first one the set's iterator yields becomes
				// the thread creation point in reports.
				_registrationCall = threadFunctionCalls.iterator().next();
			} else {
				_registrationCall = null;
			}
		}

		@Override
		public boolean preSimulation(IPathElement element_) {
			// The base simulation step always runs first, and its result is returned unchanged on
			// every exit; the checks below only add violations.
			boolean result = super.preSimulation(element_);
			if (_registrationCall == null) {
				return result;
			}
			if (element_ instanceof MethodExit) {
				return result;
			}
			// While the additional analyzer reports any held lock, the element is treated as
			// protected and nothing is checked.
			if (_commonThreadDataRuleEnforcer.getActualLocks().size() > 0) {
				return result;
			}
			// The first time any element of a CFG is simulated, used values are cached for all of
			// that CFG's elements.
			if (!_analyzedCfgs.contains(element_.getCfgElement().getCfg())) {
				initCfg(element_.getCfgElement().getCfg());
			}
			Set<ILValue> usedVariables = _usedVariables.get(element_.getCfgElement());
			for (final ILValue usedVar : usedVariables) {
				if ((usedVar instanceof GlobalVariable)) {
					GlobalVariable globalVar = (GlobalVariable) usedVar;
					// Example: a use of a non-atomic global named counter that the excluded
					// pattern does not match reports index 0 with counter and skips the region
					// checks. An excluded or atomic global falls through to them.
					if (!_excludedMatcher.matches(globalVar.getName()) && !UModelGeneralType.isAtomic(globalVar.getType())) {
						tryToAddViolation(element_, 0, globalVar.getName());
						continue;
					}
				}
				
				// Values with no region in the current simulation state are skipped.
				final Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), usedVar);
				if (region == null) {
					continue;
				}
				// Index 2 needs a tracked parameter region that is not waiting for a pointer
				// dereference, with exactly one entry in the environment's call stack variables.
				if (getState().getDefaultTrackedSet().contains(region) && !getState().isRegionWaitForPointerDeref(region)
						&& getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() == 1) {
					tryToAddViolation(element_, 2, UExpressionDumper.getPresentationForExpression(getPath(), usedVar));	
				} else {
					// Otherwise every global whose region equals the used value's region reports
					// index 3 with the global's name and the value's expression, using the same
					// exclusion and atomic filters.
					getPath().getSimulationState().getEnvironment()
							.globals().visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {
						public void visit(ISimpleLValue variable, Region reg) {
							if ((variable instanceof GlobalVariable) && (region.equals(reg))) {
								GlobalVariable globalVar = (GlobalVariable) variable;
								if (!_excludedMatcher.matches(globalVar.getName())
										&& !UModelGeneralType.isAtomic(globalVar.getType())) {
									tryToAddViolation(element_, 3, new Object[]{
											globalVar.getName(),
											UExpressionDumper.getPresentationForExpression(getPath(), usedVar)
									});
								}
							}
						}
					});
				}
			}
			
			// The unwanted-call check runs only on method entries, after the variable checks for
			// the same element.
			if (!(element_ instanceof MethodEntering)) {
				return result;
			}
			IMethodCall methodCall = ((MethodEntering) element_).getMethodCall();
			// A matching target method reports index 1 with the method's name.
			if (_matcher.match(methodCall, methodCall.getTargetMethod())) {
				tryToAddViolation(element_, 1, methodCall.getTargetMethod().getName());
			}
			return result;
		}

		/**
		 * Formats the pattern at the given index with the given arguments and attaches a path that
		 * starts at a MethodEntering built from the registration call.
		 */
		private void tryToAddViolation(IPathElement element_, int index, Object... names) {
			IPathElement registrationElement = new MethodEntering(_registrationCall, _registrationCall.getTargetMethod());
			FlowPath violationPath = getShortenedPathWithThreadCreationPoint(registrationElement, element_);
			// Patterns are read from the outer rule's descriptor, so its array must hold entries
			// for indices 0 to 3 as preSimulation uses them.
			String sMessage = UFormat.format(
					CppThreadDataRaceEnforcer.this.getDescriptor().getErrorMessagePatterns()[index], names);
			Violation violation = new HandlerViolation(
					new FinishedFlowPath(violationPath),
					violationPath.getFirstElementPointer(),
					CppThreadDataRaceEnforcer.this, sMessage, registrationElement);
			addViolation(violation);
		}

		/**
		 * The path holds the registration entry, then each element of the current forward call
		 * stack in iteration order, then the offending element unless it is a MethodEntering; the
		 * path steps in between are dropped.
		 */
		private FlowPath getShortenedPathWithThreadCreationPoint(IPathElement registrationElement, IPathElement element_) {
			CallStack stack = getPath().getForwardContext().getCallStack();
			FlowPath violationPath = new FlowPath(registrationElement);
			for (MethodCallPathElement callStackElement : stack) {
				violationPath.appendLast(callStackElement);
			}
			if (!(element_ instanceof MethodEntering)) {
				violationPath.appendLast(element_);
			}
			return violationPath;
		}
	}

	/**
	 * True when either the open or the close lock model matches the method.
	 */
	private boolean isItLockMethodCall(IModelMethod method) {
		return this._openLockMatcher.match(method) || this._closeLockMatcher.match(method);
	}
	
	/**
	 * An element belongs to a lock operation if it calls a lock method directly, or if it defines
	 * a temporary and the chain of single-successor elements after it reaches a lock call. The
	 * chain stops at its first method call, whether or not that is a lock, and also where an
	 * element has no successor or several. Example: a temporary defined as the address of a mutex
	 * and then passed to a lock call returns true after one step.
	 */
	private boolean usedInLockMethodCall(IControlFlowElement element) {
		if (element instanceof IMethodCall) {
			return isItLockMethodCall(((IMethodCall) element).getTargetMethod());
		}
		if ((element instanceof ISingleDefinition)) {
			ILValue definedVariable = ((ISingleDefinition) element).getDefinedVariable();
			if ((definedVariable instanceof TemporaryVariable)) {
				while (element.getPossibleNextFlowElements().length == 1) {
					element = element.getPossibleNextFlowElements()[0];
					if ((element instanceof IMethodCall)) {
						return isItLockMethodCall(((IMethodCall) element).getTargetMethod());
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Gives lock-related elements an empty set, so their arguments never count as racy uses; every
	 * other element gets the values the visitor finds. Only then is the CFG marked as analyzed.
	 */
	private void initCfg(IMethodCfg cfg) {
		ValueNotUsedVisitor visitor = new ValueNotUsedVisitor(true);
		for (IControlFlowElement element : cfg) {
			if (usedInLockMethodCall(element)) {
				this._usedVariables.put(element, new LinkedHashSet<ILValue>());
			} else {
				this._usedVariables.put(element, visitor.getUsedValues(element));
			}
		}
		this._analyzedCfgs.add(cfg);
	}

	/**
	 * The cause message is fixed; the point message depends on which pattern produced the
	 * violation's message.
	 */
	private class CppThreadDataRacePresentationProvider extends PredefinedPresentationProvider {

		protected CppThreadDataRacePresentationProvider(IViolation violation) {
			// No extra presentation data is passed, because both messages are overridden below.
			super(violation, null, null);
		}

		@Override
		public String getCauseMessage(IViolation violation) {
			return Messages.THREAD_DATA_RACE_CAUSE;
		}

		@Override
		public String getPointMessage(IViolation violation) {
			int index = UMessage.getIndexOfMessage(CppThreadDataRaceEnforcer.this.getDescriptor().getErrorMessagePatterns(), 
					violation.getErrorMessagePattern());
			// Index 1 (unwanted call) gets point message 1; every other result, including indices
			// 0, 2 and 3, gets point message 0.
			return index != 1 ? Messages.THREAD_DATA_RACE_POINT_0 : Messages.THREAD_DATA_RACE_POINT_1;
		}
	}
}
