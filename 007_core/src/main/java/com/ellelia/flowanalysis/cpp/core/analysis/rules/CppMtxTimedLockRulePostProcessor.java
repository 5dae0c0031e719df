/*
 * Turns merged timed-lock data into violations, at most one per recorded timed-lock call. Two
 * flags from the rule parameters decide which mixes of correct and incorrect initialisations are
 * reported. Each report path starts at the lock call and its MethodExit, then visits every
 * incorrect init of the same variable, each entering followed by its MethodExit.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.UViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.forward.MissingLockVariableData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CppMtxTimedLockRulePostProcessor implements IRulePostProcessor {

	private static final long serialVersionUID = -1454079750225454982L;

	/**
	 * Parameter keys that CppMtxTimedLockRule reads from the test configuration as boolean
	 * switches.
	 */
	public final static String REPORT_IF_CORRECT_AND_INCORRECT_INIT = "reportIfCorrectAndIncorrectInit"; //$NON-NLS-1$
	public final static String REPORT_IF_NO_INIT = "reportIfNoInit"; //$NON-NLS-1$

	private final boolean _reportIfCorrectAndIncorrectInit;
	private final boolean _reportIfNoInit;
	private final IRuleDescriptor _descriptor;
	private final IRuleEnforcer _enforcerForPostProcess;

	public CppMtxTimedLockRulePostProcessor(ParameterizableMap params, IRuleDescriptor descriptor,
			IRuleEnforcer enforcerForPostProcess) {
		this._descriptor = descriptor;
		this._enforcerForPostProcess = enforcerForPostProcess;

		this._reportIfCorrectAndIncorrectInit = params.getBooleanValue(REPORT_IF_CORRECT_AND_INCORRECT_INIT);
		this._reportIfNoInit = params.getBooleanValue(REPORT_IF_NO_INIT);
	}

	/**
	 * The list sorted here is the one held in the data's incorrect-init map, so the sort changes
	 * it in place and fixes the path order whatever order batches were merged in. A pointer-typed
	 * variable is shown as *name. A violation that validation turns into null is dropped.
	 */
	private void addViolation(GlobalVariable var, List<MethodEntering> incorrectInits, MethodEntering methodEntering,
			List<FAViolation> result) {
		/* Sort to have unique view of violation position */
		Collections.sort(incorrectInits, new MissingLockVariableData.PathElementComparer());

		FlowPath flowPath = FlowPath.createPathWithInitializedPathBuildingContext(methodEntering);
		flowPath.addLast(new MethodExit(methodEntering.getMethodCall(), methodEntering.getTargetMethod()));
		for (MethodEntering correctInit : incorrectInits) {
			flowPath.addLast(correctInit);
			flowPath.addLast(new MethodExit(correctInit.getMethodCall(), correctInit.getTargetMethod()));
		}
		String sVar = (var.getType().isPointer()) ? "*" + var.getName() : var.getName(); //$NON-NLS-1$
		String message = UFormat.format(_descriptor.getErrorMessagePatterns()[0], new Object[] { sVar });
		Violation violation = new Violation(new FinishedFlowPath(flowPath), flowPath.getFirstElementPointer(),
				_enforcerForPostProcess, message, 'P');
		FAViolation resultViolation = UViolation.getFAViolationWithValidation(violation, _enforcerForPostProcess);
		if (resultViolation != null) {
			result.add(resultViolation);
		}
	}

	@Override
	public List<FAViolation> postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData) {
		List<FAViolation> result = new ArrayList<FAViolation>();

		CppMtxTimedLockVariableData data = ((CppMtxTimedLockEnforcerData) ruleData).getData();

		// For a variable g locked once: with no init at all, a report comes only when
		// reportIfNoInit is set. With only a correct init, there is never a report. With one
		// incorrect and one correct init, a report comes only when reportIfCorrectAndIncorrectInit
		// is set. Incorrect inits with no correct init are always reported. Two lock calls on g
		// are judged separately.
		for (Map.Entry<MethodEntering, GlobalVariable> entry : data.getTimedLockMap().entrySet()) {
			GlobalVariable var = entry.getValue();

			// Null rather than an empty list means no incorrect init, since addIncorrectInit
			// creates a list only when adding to it.
			List<MethodEntering> incorrectInits = data.getIncorrectInitMap().get(var);
			/* If there's no incorrect init */
			if (incorrectInits == null) {
				/* If report no init */
				if (_reportIfNoInit) {
					/* If there's no correct init */
					if (!data.getCorrectInitSet().contains(var)) {
						/* Create violation for no init */
						addViolation(var, new ArrayList<MethodEntering>(), entry.getKey(), result);
					}
				}
				/* Move to next timed lock */
				continue;
			}

			/* Report if incorrect and correct */
			/* or report if incorrect and not correct */
			if (_reportIfCorrectAndIncorrectInit || !data.getCorrectInitSet().contains(var)) {
				addViolation(var, incorrectInits, entry.getKey(), result);
			}
		}

		return result;
	}
}
