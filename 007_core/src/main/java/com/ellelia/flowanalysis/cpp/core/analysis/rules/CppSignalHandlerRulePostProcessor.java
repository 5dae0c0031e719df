/*
 * Checks the bodies of registered signal handlers after the main rule run and reports three kinds
 * of finding: an element that reads or writes one non-atomic global variable, an element that
 * touches several, and a call to a method not judged asynchronous-signal-safe. postProcessRuleData
 * builds matchers from the signals.xml model, the posixVersion choice and the user's safeMethods
 * list, then passes each "signal" registration to analyzeMethodCall. That method resolves the
 * handler method and runs analyze over each of its CFGs. analyze collects globals with
 * LValueVisitor and asks callToNonAsynchronousSafe about calls, which may descend into callee
 * bodies; each finding goes through addViolation into one shared result list.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.checker.rule.HandlerViolation;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.repository.ScopedMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.UViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.language.IMemberPointerGeneralType;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMember;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeProxy;
import com.ellelia.flowanalysis.cpp.core.language.CppMemberPointerGeneralType;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only three final fields set by the constructor; per-run state such as matchers, the set of
 * handlers already seen and the result list is created in postProcessRuleData and passed down as
 * arguments.
 */
public class CppSignalHandlerRulePostProcessor implements IRulePostProcessor
{
	private static final long serialVersionUID = -8072563212384385419L;

	private final IRuleDescriptor _descriptor;
	/**
	 * Supplies the handler registrations recorded during path building, and is handed to every
	 * violation and to its validation.
	 */
	private final IRuleEnforcer _enforcerForPostProcess;
	/**
	 * Rule parameters read here are posixVersion, safeMethods and reportOnSignal, keyed by the
	 * constants below.
	 */
	private final ParameterizableMap _parameters;

	/**
	 * Selects which asynchronous-safe method list from signals.xml applies; getMatchingModel lists
	 * the accepted values.
	 */
	public static final String POSIX_VERSION = "posixVersion";			 //$NON-NLS-1$
	/**
	 * List of element infos naming methods the user declares safe; it is consulted only for called
	 * methods that have no CFG.
	 */
	public static final String USER_SAFE_METHODS = "safeMethods";	 //$NON-NLS-1$
	/**
	 * When true, a call with no CFG that matches the signal model is reported as unsafe before
	 * either safe list is checked.
	 */
	public static final String REPORT_ON_SIGNAL = "reportOnSignal";	 //$NON-NLS-1$

	public CppSignalHandlerRulePostProcessor(final IRuleDescriptor descriptor, final IRuleEnforcer enforcerForPostProcess,
			final ParameterizableMap parameters)
	{
		_descriptor = descriptor;
		_enforcerForPostProcess = enforcerForPostProcess;
		_parameters = parameters;
	}

	public List<FAViolation> postProcessRuleData(final String sRuleId, final RuleEnforcerData<?> ruleData)
	{
		final List<FAViolation> result = new ArrayList<FAViolation>();
		// Only registrations tagged "signal" are processed; a null set means none were recorded,
		// so an empty list is returned without building any model.
		final Set<IMethodCall> handlerCalls = _enforcerForPostProcess.getPathBuildingEnvironment().getHandlersMap().getHandlerRegistrations("signal"); //$NON-NLS-1$
		if (handlerCalls == null) return result;

		try
		{
			// building models and model matchers
			final Set<IModelMember> signalHandlers = new HashSet<IModelMember>();

			// Two interpreters read the same model stream: slot 0 extracts the signal aspect and
			// slot 1 the safe-list aspect chosen by posixVersion, so one builder yields both
			// modelers below.
			final IModelInterpreter[] aModelInterpreters = new IModelInterpreter[2];
			aModelInterpreters[0] = new SingleAffectedValueInterpreter(ModelAspectId.SIGNAL, "signal");
			final Pair<ModelAspectId, String> model = getMatchingModel(_parameters);
			aModelInterpreters[1] = new SingleAffectedValueInterpreter(model.getFirst(), model.getSecond());

			final IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { CppCSFARuleStrategy.getModelStream("signals.xml") }, aModelInterpreters);

			// The safe matcher is keyed by whichever aspect getMatchingModel picked, so changing
			// posixVersion changes which methods count as safe.
			final IMethodCallMatcher<ModelMethodDescriptor> asynchronousSafeMatcher = new MethodCallMatcher(builder.getModeler(model.getFirst()));
			final IMethodCallMatcher<ModelMethodDescriptor> signalMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.SIGNAL));

			final List<IElementInfo> userMethods = _parameters.getListValue(CppSignalHandlerRulePostProcessor.USER_SAFE_METHODS);
			// Builds a matcher from the user's safeMethods entries under the USER_METHODS aspect;
			// it is later matched against the target method alone.
			final AbstractMethodMatcher<?> userSafeMatcher = UElementInfo.composeMethodMatcher(ModelAspectId.USER_METHODS, userMethods, null, "",
					FAExtensions.getXmlModelElementFactory());

			final ScopedMethodInfoProvider provider = Configuration.getScopedMethodInfoProvider();

			for (final IMethodCall methodCall : handlerCalls)
			{
				analyzeMethodCall(methodCall, asynchronousSafeMatcher, userSafeMatcher, signalMatcher, provider, signalHandlers, result);
			}
		}
		catch (final Exception e)
		{
			// A failure while loading models or analysing stops the remaining registrations, but
			// the violations already added to result are still returned.
			Logger.INSTANCE.warn("Exception caught while initializing data for rule " + _descriptor.getRuleDescription().getRuleId() + //$NON-NLS-1$
				". Results of this rule may be corrupted.");				 //$NON-NLS-1$
			Logger.INSTANCE.warn(e);
		}
		return result;
	}

	/**
	 * Accepts only two-argument registrations whose second argument is typed, with an element type
	 * that is a member pointer pointing to a method; any other shape is skipped without a report.
	 * The handler's CFGs come from the scoped method info provider, and each is analysed against
	 * the same registration call.
	 */
	private void analyzeMethodCall(final IMethodCall methodCall, final IMethodCallMatcher<ModelMethodDescriptor> asynchronousSafeMatcher,
			final AbstractMethodMatcher<?> userSafeMatcher, final IMethodCallMatcher<ModelMethodDescriptor> signalMatcher,
			final ScopedMethodInfoProvider provider, final Set<IModelMember> signalHandlers, final List<FAViolation> result)
	{
		final ISimpleExpression[] aParams = methodCall.getParameters();
		if (aParams.length != 2) return;
		if (!(aParams[1] instanceof ITyped)) return;
		final IModelGeneralType type = ((ITyped) aParams[1]).getType().getElementType();
		if (!(type instanceof IMemberPointerGeneralType)) return;
		final IModelMember member = ((IMemberPointerGeneralType) type).getPointedMember();
		if (!(member instanceof IModelMethod)) return;
		// add returns false for a handler already seen, so a handler registered by several calls
		// is analysed once, tied to whichever of its registrations is reached first.
		if (signalHandlers.add(member))
		{
			final IModelMethod handlerMethod = (IModelMethod) member;
			final IMethodCfg[] handlerCfgs = provider.getMethodInfo(handlerMethod).getCfgs();
			for (final IMethodCfg cfg : handlerCfgs)
			{
				analyze(methodCall, cfg, asynchronousSafeMatcher, userSafeMatcher, signalMatcher, result);
			}
		}
	}

	/**
	 * Maps posixVersion to the aspect id and interpreter name of a safe list. One- and two-digit
	 * spellings are equivalent, so "4" and "04" both give safe04. "None" yields a null aspect with
	 * an empty name, and any other unrecognised value falls back to safe16.
	 */
	private static Pair<ModelAspectId, String> getMatchingModel(final ParameterizableMap parameters)
	{
		final String sValue = parameters.getStringValue(CppSignalHandlerRulePostProcessor.POSIX_VERSION);
		switch (sValue)
		{
		case "01":		 //$NON-NLS-1$
		case "1":		 //$NON-NLS-1$
			return new Pair(ModelAspectId.ASYNCHRONOUS_SAFE01, "safe01");		 //$NON-NLS-1$
		case "03":		 //$NON-NLS-1$
		case "3":		 //$NON-NLS-1$
			return new Pair(ModelAspectId.ASYNCHRONOUS_SAFE03, "safe03");		 //$NON-NLS-1$
		case "04":		 //$NON-NLS-1$
		case "4":		 //$NON-NLS-1$
			return new Pair(ModelAspectId.ASYNCHRONOUS_SAFE04, "safe04");		 //$NON-NLS-1$
		case "08":		 //$NON-NLS-1$
		case "8":			 //$NON-NLS-1$
			return new Pair(ModelAspectId.ASYNCHRONOUS_SAFE08, "safe08");		 //$NON-NLS-1$
		case "13":		 //$NON-NLS-1$
			return new Pair(ModelAspectId.ASYNCHRONOUS_SAFE13, "safe13");		 //$NON-NLS-1$
		case "Strict":		 //$NON-NLS-1$
			return new Pair(ModelAspectId.ASYNCHRONOUS_SAFE_STRICT, "safeStrict");		 //$NON-NLS-1$
		case "None":		 //$NON-NLS-1$
			return new Pair(null, "");		 //$NON-NLS-1$
		default:
			return new Pair(ModelAspectId.ASYNCHRONOUS_SAFE16, "safe16");		 //$NON-NLS-1$
		}
	}

	/**
	 * Builds a violation with two named paths. The registration path begins at a MethodEntering
	 * built here for the registration call's target. The violation path holds only the offending
	 * element and is named by type: 0 for an unsafe call, 1 for a single global, and 2 or any
	 * other value for several globals. The same type is stored on the SignalHandlerViolation.
	 */
	private void addViolation(final List<FAViolation> violations, final IPathElement element, final IMethodCall call, final String sMessage,
			final int type)
	{
		final IModelMethod targetMethod = call.getTargetMethod();
		final MethodEntering methodEntering = new MethodEntering(call, targetMethod);
		final FlowPath registrationPath = new FlowPath(methodEntering);
		final FlowPath violationPath = new FlowPath(element);
		final Violation violation = new SignalHandlerViolation(new FinishedFlowPath(violationPath), violationPath.getFirstElementPointer(),
				_enforcerForPostProcess, sMessage, methodEntering, type);
		violation.addNamedPath(Messages.PATH_NAME_SIGNALREGISTRATION, registrationPath);
		switch (type)
		{
		case 0:
			violation.addNamedPath(Messages.SIGHAN_PATH_NAME_POINT_0, violationPath);
			break;
		case 1:
			violation.addNamedPath(Messages.SIGHAN_PATH_NAME_POINT_1, violationPath);
			break;
		default:
			violation.addNamedPath(Messages.SIGHAN_PATH_NAME_POINT_2, violationPath);
		}
		// Validation may reject the violation and return null, in which case nothing is added.
		final FAViolation resultViolation = UViolation.getFAViolationWithValidation(violation, _enforcerForPostProcess);
		if (resultViolation != null)
		{
			violations.add(resultViolation);
		}
	}

	/**
	 * Scans every element of one handler CFG on its own, so a single element can yield both a
	 * global-variable violation and an unsafe-call violation. Error message pattern indexes 0, 1
	 * and 2 match the violation types passed to addViolation.
	 */
	private void analyze(final IMethodCall call, final IMethodCfg cfg, final IMethodCallMatcher<ModelMethodDescriptor> asynchronousSafeMatcher,
			final AbstractMethodMatcher<?> userSafeMatcher, final IMethodCallMatcher<ModelMethodDescriptor> signalMatcher,
			final List<FAViolation> violations)
	{
		final Iterator<IControlFlowElement> it = cfg.iterator();
		while (it.hasNext())
		{
			final IControlFlowElement cfgElement = it.next();
			// Elements whose flags match this mask are skipped entirely: they are neither scanned
			// for globals nor checked as calls.
			if (UCfeFlags.isAnyOf(cfgElement, 3072L))
			{
				continue;
			}

			final IPathElement element = UPathElement.getElement(cfgElement);
			// A fresh visitor for each element means the globals reported belong to this element
			// only.
			final LValueVisitor visitor = new LValueVisitor();
			LValueTraverser.DEFAULT_INSTANCE.traverse(element, visitor);

			// Exactly one global uses pattern 1, filled with the handler name and that variable.
			if (visitor._globals.size() == 1)
			{
				final String sMessage = UFormat.format(_descriptor.getErrorMessagePatterns()[1], new Object[] { cfg
					.getMethod().getName(), visitor._globals.iterator().next() });
				addViolation(violations, element, call, sMessage, 1);
			}
			else if (visitor._globals.size() > 1)
			{
				// Each variable is quoted and followed by a comma and a space, and the trailing
				// two characters are cut off below, so globals a and b give "a", "b".
				final StringBuilder varBuilder = new StringBuilder();
				for (final GlobalVariable var : visitor._globals)
				{
					varBuilder.append("\"").append(var).append("\"").append(",").append(" "); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$
				}
				final String sMessage = UFormat.format(_descriptor.getErrorMessagePatterns()[2], new Object[] { cfg
					.getMethod().getName(), varBuilder.substring(0, varBuilder.length() - 2) });
				addViolation(violations, element, call, sMessage, 2);
			}
			// Only method entries are checked as calls; level 3 lets the check follow nested calls
			// below the direct callee.
			if (!(element instanceof MethodEntering)) continue;
			final IMethodCall methodCall = ((MethodEntering) element).getMethodCall();
			if (callToNonAsynchronousSafe(methodCall, asynchronousSafeMatcher, userSafeMatcher, signalMatcher, 3))
			{
				final String sMessage = UFormat.format(_descriptor.getErrorMessagePatterns()[0],
					new Object[] { cfg.getMethod().getName(), methodCall.getTargetMethod().getName() });
				addViolation(violations, element, call, sMessage, 0);
			}
		}
	}

	/**
	 * Decides whether a call is unsafe inside a handler. A call on an object whose simple type
	 * name matches the atomic pattern is safe. If the callee has CFGs, its body decides: any
	 * element touching a reportable global makes it unsafe, and nested calls are checked
	 * recursively while level is above zero. A body with neither is safe, so only callees without
	 * CFGs consult the models.
	 */
	private boolean callToNonAsynchronousSafe(final IMethodCall methodCall, final IMethodCallMatcher<ModelMethodDescriptor> asynchronousSafeMatcher,
			final AbstractMethodMatcher<?> userSafeMatcher, final IMethodCallMatcher<ModelMethodDescriptor> signalMatcher, final int level)
	{
		// calls on atomic objects are treated as safe
		final ITyped targetObject = methodCall.getTargetObject();
		if (targetObject != null && targetObject.getType().isSimple()
				&& UModelGeneralType._ATOMIC_TYPE_PATTERN.matcher(targetObject.getType().getSimpleType().getFullyQualifiedName()).matches())
		{
			return false;
		}
		final ScopedMethodInfoProvider provider = Configuration.getScopedMethodInfoProvider();
		// Trace from analyze with level 3: the direct callee is scanned at 3, its callees at 2,
		// theirs at 1 and the next at 0. At level 0 a body is still scanned for globals, but its
		// calls are not followed.
		final ICfgIdentifier[] aIdentifiers = provider.getMethodInfo(methodCall.getTargetMethod()).getCfgIdentifiers();
		if (aIdentifiers.length > 0)
		{
			for (final ICfgIdentifier identifier : aIdentifiers)
			{
				for (final Iterator<IControlFlowElement> it = provider.getGraph(identifier).iterator(); it.hasNext();)
				{
					final IControlFlowElement element = it.next();
					final LValueVisitor visitor = new LValueVisitor();
					LValueTraverser.DEFAULT_INSTANCE.traverse(UPathElement.getElement(element), visitor);
					if (visitor._globals.size() > 0) return true;
					if (level > 0 && element instanceof IMethodCall && callToNonAsynchronousSafe((IMethodCall) element, asynchronousSafeMatcher,
							userSafeMatcher, signalMatcher, level - 1)) return true;
				}
			}
		}
		else
		{
			// For a callee without CFGs the order decides: the signal model check applies first,
			// and only when reportOnSignal is true. The POSIX safe list comes next, then the user
			// list, and a call matched by none of them is unsafe.
			if (_parameters.getBooleanValue(CppSignalHandlerRulePostProcessor.REPORT_ON_SIGNAL)
					&& signalMatcher.match(methodCall, methodCall.getTargetMethod()))
			{
				return true;
			}
			if (asynchronousSafeMatcher.match(methodCall, methodCall.getTargetMethod()))
			{
				return false;
			}
			else if (userSafeMatcher.match(methodCall.getTargetMethod())) return false;
			else
				return true;
		}
		return false;
	}

	/**
	 * Collects the global variables met by the traverser in first-seen order, without duplicates.
	 */
	private static class LValueVisitor implements ILValueVisitor
	{
		private Set<GlobalVariable> _globals = new LinkedHashSet<GlobalVariable>();

		@Override
		public void visit(final ILValue value)
		{
			if (value instanceof GlobalVariable)
			{
				final GlobalVariable globVar = (GlobalVariable) value;
				// Unwraps type proxies until a concrete type is reached. A name containing
				// "atomic" in any letter case at any level drops the variable, and so does an
				// element type that is a member pointer; otherwise the variable is recorded.
				IModelGeneralType type = globVar.getType();
				// globals of atomic types are not reported
				while (!type.getName().toLowerCase().contains("atomic")) { //$NON-NLS-1$
					if (type.getElementType() instanceof CppMemberPointerGeneralType)
					{
						return;
					}
					if (type instanceof CppGeneralTypeProxy)
						type = ((CppGeneralTypeProxy) type).getProxyObject();
					else
					{
						_globals.add((GlobalVariable) value);
						return;
					}
				}
			}
		}
	}

	/**
	 * Handler violation that also records which of the finding kinds (0, 1 or 2) produced it,
	 * readable through getType.
	 */
	public static class SignalHandlerViolation extends HandlerViolation
	{
		private static final long serialVersionUID = 1L;

		private final int _type;

		public SignalHandlerViolation(final FinishedFlowPath path, final IFlowPathElementPointer beginningPointer, final IRuleEnforcer enforcer,
				final String sErrorMessagePattern, final IPathElement causeElement, final int type)
		{
			super(path, beginningPointer, enforcer, sErrorMessagePattern, causeElement);
			_type = type;
		}

		public int getType()
		{
			return _type;
		}
	}
}
