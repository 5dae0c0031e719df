/*
 * Reports switch statements on non-constant values in which some case labels, or the default, were
 * never reached at the top call level by any built path. While paths are simulated, the detector
 * remembers each such switch with a copy of the path that first reached it and records every
 * top-level element it passes. After building, a switch is skipped when its statement, a case or
 * its default is in the base class's cancelled-path set. The other switches get a message listing
 * their unreached labels, taken from the source where possible. All gathered state is cleared per
 * suspicious point.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.SwitchCase;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.location.SourceUtil;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.checker.rule.UnnecessarySwitchRule;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class UnnecessarySwitchRuleEnforcer extends UnnecessaryConditionRuleEnforcer {

	/**
	 * Insertion order makes violations come out in the order switches were first met.
	 */
	private Map<ISwitchStatement, FlowPath> _switchStatements = new LinkedHashMap<>();
	/**
	 * CFG elements passed at the outermost call level on any simulated path; a label missing here
	 * was never reached.
	 */
	private Set<IControlFlowElement> _traversedElements = new HashSet<>();

	public UnnecessarySwitchRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new UnnecessarySwitchViolationDetector(state);
	}

	/**
	 * Prefers the constant's name and falls back to the text of its value.
	 */
	private String getCaseSourceFromName(Constant caseConstant) {
		String source = caseConstant.getName();
		if (source != null) {
			return source;
		}
		return caseConstant.getValueObject().toString();
	}

	private String getCaseSource(ISwitchStatement switchStatement, Constant caseConstant) {
		SwitchCase switchCase = switchStatement.getCase(caseConstant);

		String caseSourceFromName = getCaseSourceFromName(caseConstant);
		String source = null;

		// Without a matching case or a source location the label comes from the constant itself.
		if (switchCase == null) {
			return caseSourceFromName;
		}

		SourceLocation location = switchCase.getSourceLocation();
		if (location == null) {
			return caseSourceFromName;
		}

		ILanguageDialect langDialect = FAExtensions.getLanguageDialect(switchStatement);

		// For C++ the text runs to the end of the line and is cut down to the label below; other
		// dialects return the located source unchanged.
		if ("cpp".equals(langDialect.getId())) {
			source = SourceUtil.getSourceExpandedToTheEndOfTheLine(location, true);
		} else {
			source = SourceUtil.getSource(location);
		}

		if (source != null) {
			if ("cpp".equals(langDialect.getId())) {
				if (source.indexOf(':') == -1) {
					// With no colon at all, the value's text is used, not its name.
					return caseConstant.getValueObject().toString();
				}

				// Finds the first colon that ends the label, skipping scope operators and a quoted
				// colon. Example: "case Color::Red: x = 1;" passes the pair after Color, stops at
				// the colon after Red, and yields "Color::Red"; in "case ':':" the quoted colon is
				// passed over.
				int singleColonPosition = -1;
				int startSearchFrom = 0;
				while (singleColonPosition == -1 && source.length() > startSearchFrom) {
					int colonPosition = source.indexOf(':', startSearchFrom);
					if (colonPosition == -1) {
						break;
					}
					//two colon
					if (source.length() > colonPosition + 1 && source.charAt(colonPosition + 1) == ':') {
						startSearchFrom = colonPosition + 2;
						continue;
					}
					//colon as part of char
					if (colonPosition > 0 && source.length() > colonPosition + 1 && source.charAt(colonPosition + 1) == '\'' && source.charAt(colonPosition - 1) == '\'') {
						startSearchFrom = colonPosition + 2;
						continue;
					}

					singleColonPosition = colonPosition;
				}
				// A colon at index 0, or none found, leaves the text uncut.
				if (singleColonPosition > 0) {
					source = source.substring(0, singleColonPosition); // Cutting the whole text after first occurrence of colon.
				}
				// Only a leading "case" keyword is stripped before trimming.
				if (source.startsWith("case")) {
					source = source.substring(4);
				}
				source = source.trim();
			}

			return source;
		}

		// Null source text falls back to the constant-based label.
		return caseSourceFromName;
	}

	private String constructMessageArgument(ISwitchStatement switchStatement) {
		StringBuilder sb = new StringBuilder();

		// Each unreached case is appended with a leading ", " that is cut off at the end;
		// unreached cases 1 and 3 give "case 1", "case 3".
		for (SwitchCase switchCase : switchStatement.getCases()) {
			if (!_traversedElements.contains(switchCase.getFlowElement())) {
				Constant caseConstant = switchCase.getConstant();
				sb.append(", \"case ");
				sb.append(getCaseSource(switchStatement, caseConstant));
				sb.append('"');
			}
		}
		// The default is listed when it was never reached and is either written explicitly or the
		// rule is set to report an unreachable implicit default.
		if (!_traversedElements.contains(switchStatement.getDefaultFlowElement()) && (UControlFlowElement.checkFlag(switchStatement, UCfeFlags.SWITCH_EXPLICIT_DEFAULT) || ((UnnecessarySwitchRule)getDescriptor()).shouldViolateOnUnreachableImplicitDefault())) {
			sb.append(", \"default\"");
		}

		String sMessage = sb.toString();
		// Empty when every label was reached.
		if (sMessage.length() > 2) {
			return sMessage.substring(2);
		}
		return "";
	}

	@Override
	protected void postBuildPaths() {
		super.postBuildPaths();

		Iterator<Map.Entry<ISwitchStatement, FlowPath>> iter = _switchStatements.entrySet()
		.iterator();
		Set<IControlFlowElement> elementsWithCancelledPaths = getElementsWithCancelledPaths();
		while (iter.hasNext()) {
			Map.Entry<ISwitchStatement, FlowPath> entry = iter.next();
			ISwitchStatement switchStatement = entry.getKey();

			// A cancelled path touching the switch, any case or the default suppresses the report.
			boolean bShouldReport = true;
			if (elementsWithCancelledPaths.contains(switchStatement)) {
				bShouldReport = false;
			}
			for (SwitchCase switchCase : switchStatement.getCases()) {
				if (elementsWithCancelledPaths.contains(switchCase.getFlowElement())) {
					bShouldReport = false;
				}
			}
			if (elementsWithCancelledPaths.contains(switchStatement.getDefaultFlowElement())) {
				bShouldReport = false;
			}

			if (bShouldReport == false) {
				continue;
			}

			String sMessageArgument = constructMessageArgument(switchStatement);
			// Only switches with at least one unreached label yield a violation, placed at the
			// control value with the path stored when the switch was first met.
			if (sMessageArgument.length() > 0) {
				String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] {
					sMessageArgument
				});
				FlowPath path = entry.getValue();
				Violation violation = createViolation(this, false, null, switchStatement.getControlValue(), sMessage, path);
				reportViolation(violation);
			}
		}
	}

	@Override
	public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
		// Dropped after super so each suspicious point starts with no switches and no traversed
		// elements.
		_switchStatements.clear();
		_traversedElements.clear();
	}

	private final class UnnecessarySwitchViolationDetector extends UnnecessaryConditionViolationDetector {

		protected UnnecessarySwitchViolationDetector(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			// More than one call-stack frame means the element is inside a called method; it is
			// simulated but neither recorded as a switch nor marked traversed.
			if (getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() > 1) {
				return super.preSimulation(element);
			}

			if (element instanceof ISwitchStatement) {
				if (!_switchStatements.containsKey(element)) {
					ISwitchStatement switchStatement = (ISwitchStatement)element;
					// Switches on a constant are never recorded.
					if (!(switchStatement.getControlValue() instanceof Constant)) {
						// A clone is stored, fixing the path as it stood when the switch was first
						// met.
						_switchStatements.put(switchStatement, getPath().clone());
					}
				}
			}

			_traversedElements.add(element.getCfgElement());
			return super.preSimulation(element);
		}
	}
}
