/*
 * Flags uses of System.Xml.XmlReaderSettings and System.Xml.XmlDocument objects whose XmlResolver
 * was left at its default or set to something other than null or an XmlSecureResolver. It works by
 * following each simulated path from a method's start. The detector handles every path element in
 * postSimulation in a fixed order. A constructor exit for one of these types starts tracking the
 * object's region. A one-argument set_XmlResolver exit records whether the resolver is safe. Any
 * other element that reads a tracked object is checked against the recorded state and the target
 * .NET Framework version. The per-object state lives in tracked sets under three keys, and the
 * chosen cause and point messages travel on the violation to the presentation provider.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.configuration.utils.UDotnetVersionComparator;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.matchers.TypeRange;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.LinkedHashMap;
import java.util.Map;

public class SecureXmlReaderSettingsRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	/**
	 * Each matcher is built from one type name; the static String constants below are compile-time
	 * constants, so these instance initialisers can use them even though they are declared later.
	 */
	private final ITypeMatcher<?> _safeXmlResolverType = createTypesMatcher(_SAFE_XML_RESOLVER_TYPE);
	private final ITypeMatcher<?> _dangerousXmlReaderType = createTypesMatcher(_DANGEROUS_TYPE_XML_READER_SETTINGS);
	private final ITypeMatcher<?> _dangerousXmlDocument = createTypesMatcher(_DANGEROUS_TYPE_XML_DOCUMENT);

	private static final String _SAFE_XML_RESOLVER_TYPE = "System.Xml.XmlSecureResolver";
	private static final String _DANGEROUS_TYPE_XML_READER_SETTINGS = "System.Xml.XmlReaderSettings";
	private static final String _DANGEROUS_TYPE_XML_DOCUMENT = "System.Xml.XmlDocument";
	/**
	 * Name of the property setter method that an assignment to XmlResolver compiles to; only calls
	 * to it with exactly one argument, on an object of a tracked type, are treated as assignments.
	 */
	private static final String _DANGEROUS_SETER = "set_XmlResolver";

	/**
	 * Keys into a TrackedSet: the object's XmlResolverState, the path index of its constructor
	 * exit, and the cause message chosen from its type at construction.
	 */
	private static final String _XML_RESOLVER_VALUE = "xmlResolverValue";
	private static final String _CONSTRUCTOR_AT_INDEX = "constructorAtIndex";
	private static final String _CAUSE_MESSAGE = "causeMessage";

	public SecureXmlReaderSettingsRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
	}

	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		return new SecureXmlReaderSettingsPresentationProvider(violation);
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new SecureXmlReaderSettingsVD(state);
	}

	/**
	 * Wraps the single name in an insertion-ordered map with a null value, the form TypeRange is
	 * given here.
	 */
	public ITypeMatcher<?> createTypesMatcher(String sTypeName) {
		Map<String, String> typeDescriptionMap = new LinkedHashMap<String, String>();
		typeDescriptionMap.put(sTypeName, null);
		return new TypeRange(typeDescriptionMap, true);
	}

	private class SecureXmlReaderSettingsVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		protected SecureXmlReaderSettingsVD(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public void postSimulation(IPathElement element) {
			super.postSimulation(element);

			// track newly constructed dangerous objects
			if (trackSuspiciousVariable(element)) {
				// Order matters here: a constructor exit is consumed at this point and never
				// reaches the setter or use checks below, so the construction itself is not
				// reported as a use.
				return;
			}

			// check XmlResolver setter calls
			SuspiciousContainerData supiciousData = getSuspiciousExpression(element);
			if (supiciousData != null) {
				// A setter called on an object never seen being constructed gets a fresh tracked
				// set with no constructor index and no cause message, so any later report starts
				// at index 0 with the path-start cause.
				TrackedSet trackedSet = getState().getFirstContainsTrackedSet(supiciousData._targetObjectRegion);
				if (trackedSet == null) {
					trackedSet = getState().getFirstEmptyTrackedSet();
					trackedSet.add(supiciousData._targetObjectRegion);
				}
				// check XmlReaderSettings, XmlDocument
				if (isNullReference(supiciousData._xmlResolverExpression) || (supiciousData._supiciousType.equals(_DANGEROUS_TYPE_XML_READER_SETTINGS) && isSafeXmlResolver(supiciousData._xmlResolverExpression))) {
					// A null resolver counts as safe for both types, but an XmlSecureResolver
					// counts as safe only on XmlReaderSettings; on an XmlDocument it is recorded
					// as UNKNOWN.
					trackedSet.addValue(_XML_RESOLVER_VALUE, XmlResolverState.SAFE);
				}else {
					trackedSet.addValue(_XML_RESOLVER_VALUE, XmlResolverState.UNKNOWN);
				}

				// Returning keeps the setter call itself from being checked as a use of the
				// object.
				return;
			}

			// Report violations based on xmlResolverValue
			if (isSafePathElement(element)){
				return;
			}

			// Each read l-value of a tracked type is checked; a value whose region is in no
			// tracked set is ignored.
			for (ISimpleExpression value : element.getCfgElement().getAccessedValues()) {
				if (value instanceof ILValue) {
					String sDangerousType = getDangerousType(((ILValue) value).getType());
					if (sDangerousType != null) {
						Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue) value);
						TrackedSet trackedSet = region != null ? getState().getFirstContainsTrackedSet(region) : null;
						if (trackedSet != null) {
							// Index 0 means no constructor was seen, so reportViolation gets false
							// for objects first met at a setter.
							final int constructorAtIndex;
							if (trackedSet.containsKey(_CONSTRUCTOR_AT_INDEX)) {
								constructorAtIndex = (int) trackedSet.getValue(_CONSTRUCTOR_AT_INDEX);
							} else {
								constructorAtIndex = 0;
							}
							if (reportViolation(trackedSet.getValue(_XML_RESOLVER_VALUE), constructorAtIndex != 0)) {
								String sVarName = UExpressionDumper.getPresentationForExpression(getPath(), value);
								// Address-taking expressions can be dumped with a leading '&',
								// which is dropped so the message names the variable itself.
								if (sVarName.startsWith("&")) { //$NON-NLS-1$
									sVarName = sVarName.substring(1);
								}
								String sPointMessage = sDangerousType.equals(_DANGEROUS_TYPE_XML_DOCUMENT) ? Messages.SECURE_XML_DOCUMENT_USED_POINT_MESSAGE : Messages.SECURE_XML_READER_USED_POINT_MESSAGE;
								String sCauseMessage = trackedSet.containsKey(_CAUSE_MESSAGE)
									? (String) trackedSet.getValue(_CAUSE_MESSAGE)
									: Messages.PATH_START_POINT;
								String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] { sVarName });

								// The path is requested at the recorded constructor index, or at 0
								// when tracking began at a setter.
								SecureXmlReaderSettingsViolation violation = new SecureXmlReaderSettingsViolation(getPath(constructorAtIndex), SecureXmlReaderSettingsRuleEnforcer.this, sMessage, sPointMessage, sCauseMessage);
								addViolation(violation);
							}
						}
					}
				}
			}
		}

		/**
		 * Decides from the recorded resolver state and the target framework of the path's first
		 * method. Below 4.5.2, DEFAULT and UNKNOWN are both reported, but only for objects whose
		 * constructor was seen. At 4.5.2 or above, only UNKNOWN is reported. Example: an
		 * XmlDocument constructed and then read in a method targeting 4.0 holds DEFAULT with a
		 * constructor index, so it is reported; the same code targeting 4.8 is not. SAFE, a null
		 * state, a missing method and any other comparison result all give false.
		 */
		private boolean reportViolation(Object sValue, boolean bFoundConstructor) {
			if (sValue == null) {
				return false;
			}
			IModelMethod modelMethod = getPath().getFirstPathElement().getCfgElement().getCfg().getMethod();
			if (modelMethod == null) {
				return false;
			}

			UDotnetVersionComparator.VersionCompareResult result =
					UDotnetVersionComparator.INSTANCE.compareDotnetVersion(modelMethod, ".NETFramework", "4.5.2");

			if (result == UDotnetVersionComparator.VersionCompareResult.LOWER) {
				if (bFoundConstructor && (sValue.equals(XmlResolverState.DEFAULT) || sValue.equals(XmlResolverState.UNKNOWN))) {
					return true;
				}
			}
			else if (result == UDotnetVersionComparator.VersionCompareResult.BIGGER || result == UDotnetVersionComparator.VersionCompareResult.EQUAL) {
				if (sValue.equals(XmlResolverState.UNKNOWN)) {
					return true;
				}
			}
			return false;
		}

		// Starts tracking an object of a dangerous type right after its constructor call.
		private boolean trackSuspiciousVariable(IPathElement element) {
			if (!(element instanceof MethodExit)) {
				return false;
			}

			IMethodCall methodCall = ((MethodExit) element).getMethodCall();
			if (!methodCall.getTargetMethod().isConstructor()) {
				return false;
			}
			ITyped targetObject = methodCall.getTargetObject();
			if (!(targetObject instanceof ILValue)) {
				return false;
			}

			// XmlReaderSettings, XmlDocument
			String sDangerousType = getDangerousType(targetObject.getType());
			if (sDangerousType == null) {
				return false;
			}

			Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue) targetObject);
			if (region == null) {
				return false;
			}

			// Each constructed object gets its own tracked set, starting at DEFAULT because no
			// resolver has been assigned yet.
			TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();
			trackedSet.addValue(_XML_RESOLVER_VALUE, XmlResolverState.DEFAULT);
			// getSize() - 1 is the index of this MethodExit in the current path; for example, a
			// five-element path records 4.
			trackedSet.addValue(_CONSTRUCTOR_AT_INDEX, getPath().getSize() - 1);

			if (sDangerousType.equals(_DANGEROUS_TYPE_XML_READER_SETTINGS)) {
				trackedSet.addValue(_CAUSE_MESSAGE, Messages.SECURE_XML_READER_USED_CAUSE_MESSAGE);
			} else if (sDangerousType.equals(_DANGEROUS_TYPE_XML_DOCUMENT)) {
				trackedSet.addValue(_CAUSE_MESSAGE, Messages.SECURE_XML_DOCUMENT_USED_CAUSE_MESSAGE);
			}
			trackedSet.add(region);

			return true;
		}

		/**
		 * 1. No rule work if the pathElement is a single definition, unless it takes an address ("&").
		 * 2. No rule work if the pathElement is a return expression.
		 * 3. No rule work if the pathElement is a method entering.
		 * 4. No rule work if the pathElement is a method exit not directly preceded by a method entering.
		 */
		private boolean isSafePathElement(IPathElement element){
			// Single definitions are skipped unless they take an address, so taking the address of
			// a tracked object is still checked as a use.
			if (element instanceof ISingleDefinition) {
				IExpression definedExpression = ((ISingleDefinition) element).getDefiningExpression();
				return !(definedExpression instanceof UnaryOperatorExpression) || !((UnaryOperatorExpression) definedExpression).getOperator().equals(UnaryOperator.ADDRESS);
			} else if (element instanceof IReturnStatement) {
				return true;
			} else if (element instanceof MethodEntering) {
				return true;
			} else if (getPath().getSize() > 1 && element instanceof MethodExit &&
					!(getPath().getElementPointerFromEnd(1).getPathElement() instanceof MethodEntering)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Expects either a NullReference or an ILValue argument. A literal null counts directly.
		 * Otherwise the argument counts when the simulated value of its region is a NullReference,
		 * for example a local assigned null before the setter call.
		 */
		private boolean isNullReference(ISimpleExpression expression) {
			if (expression instanceof NullReference) {
				return true;
			}
			Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue) expression);
			Value value = region != null ? USimulationStateReading.getRegionValue(getPath().getSimulationState(), region) : null;

			return value instanceof NullReference;
		}

		/**
		 * Judged only by the argument's static type; arguments that are not l-values, and types
		 * with no simple type, are not safe.
		 */
		private boolean isSafeXmlResolver(ISimpleExpression expression) {
			if (!(expression instanceof ILValue)) {
				return false;
			}

			IModelType type = ((ILValue) expression).getType().getSimpleType();
			if (type == null) {
				return false;
			}

			return _safeXmlResolverType.match(type);
		}

		/**
		 * Recognises a completed one-argument set_XmlResolver call on a tracked-type object whose
		 * region is known, and packages the argument, the region and the type name; anything else
		 * gives null.
		 */
		private SuspiciousContainerData getSuspiciousExpression(IPathElement element) {
			if (!(element instanceof MethodExit)) {
				return null;
			}

			IMethodCall methodCall = ((MethodExit) element).getMethodCall();
			ITyped targetObject = methodCall.getTargetObject();
			Region targetObjectRegion = targetObject instanceof ILValue ? USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue) targetObject) : null;
			if (targetObjectRegion != null && _DANGEROUS_SETER.equals(methodCall.getTargetMethod().getName()) && isDangerousType(targetObject.getType()) && methodCall.getParameters().length == 1) {
				String sDangerousType = getDangerousType(targetObject.getType());
				if (sDangerousType == null) {
					return null;
				}
				return new SuspiciousContainerData(methodCall.getParameters()[0], targetObjectRegion, sDangerousType);
			}
			return null;
		}

		/**
		 * Checks XmlReaderSettings before XmlDocument; the returned constant also selects the
		 * messages and the resolver rule. A type with no simple type gives null.
		 */
		private String getDangerousType(IModelGeneralType modelGeneralType) {
			IModelType modelType = modelGeneralType.getSimpleType();
			if (modelType == null) {
				return null;
			}
			if (_dangerousXmlReaderType.match(modelType)) {
				return _DANGEROUS_TYPE_XML_READER_SETTINGS;
			} else if (_dangerousXmlDocument.match(modelType)) {
				return _DANGEROUS_TYPE_XML_DOCUMENT;
			}
			return null;
		}

		private boolean isDangerousType(IModelGeneralType modelGeneralType) {
			return getDangerousType(modelGeneralType) != null;
		}

	}

	/**
	 * Result of getSuspiciousExpression: the argument passed to the setter, the region of the
	 * object it was called on, and which tracked type that object has.
	 */
	private static class SuspiciousContainerData {

		private ISimpleExpression _xmlResolverExpression;
		private Region _targetObjectRegion;
		private String _supiciousType;

		public SuspiciousContainerData(ISimpleExpression xmlResolverExpression, Region targetObjectRegion, String suspiciousType) {
			_xmlResolverExpression = xmlResolverExpression;
			_targetObjectRegion = targetObjectRegion;
			_supiciousType = suspiciousType;
		}

	}

	/**
	 * Carries the point and cause messages chosen by the detector, so they can differ per
	 * violation instead of using the rule defaults.
	 */
	private static class SecureXmlReaderSettingsViolation extends Violation {
		private static final long serialVersionUID = -1430175261804098592L;

		private String _sCauseMessage;
		private String _sPointMessage;

		public SecureXmlReaderSettingsViolation(FinishedFlowPath path, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern, String sPointMessage, String sCauseMessage) {
			super(path, ruleEnforcer, sErrorMessagePattern);
			_sCauseMessage = sCauseMessage;
			_sPointMessage = sPointMessage;
		}

	}

	/**
	 * Anchors presentation at the violation's beginning path element; both getters cast, so they
	 * must only receive violations built by this enforcer's detector.
	 */
	private class SecureXmlReaderSettingsPresentationProvider extends PredefinedPresentationProvider {

		public SecureXmlReaderSettingsPresentationProvider(IViolation violation) {
			super(violation, null, violation.getBeginning().getPathElement());
		}

		public String getCauseMessage(IViolation violation) {
			return ((SecureXmlReaderSettingsViolation) violation)._sCauseMessage;
		}

		public String getPointMessage(IViolation violation) {
			return ((SecureXmlReaderSettingsViolation) violation)._sPointMessage;
		}

	}

	private enum XmlResolverState {
		DEFAULT,	//had not set xmlResolver
		UNKNOWN,	//set a unknown xmlResolver
		SAFE		//set safe xmlResolver (null or XmlSecureResolver)
	}
}
