/*
 * Builds conditions for the path taken after a conditional: when the previous path element's
 * control-flow element is an IConditional, a ConditionFactory makes conditions from that
 * conditional and the control-flow element reached after it. The filter rejects pointers without a
 * predecessor, conditionals whose control value is a StaticVariableInitializationGuard, and
 * conditionals flagged as catch assertion hints. The creation method repeats the predecessor and
 * IConditional checks itself, returning an empty list when either fails, so it holds up even if
 * called without the filter.
 */
package com.ellelia.flowanalysis.common.precondition.condition.provider;

import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.flowanalysis.common.precondition.engine.ConditionFactory;
import com.ellelia.flowanalysis.common.precondition.engine.PreconditionException;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.Collections;
import java.util.List;

public class ConditionalConditionsCreator extends BaseConditionsCreator {

	public ConditionalConditionsCreator(IPreconditionSettings settings) {
		_settings = settings;
	}

	@Override
	public List<Condition> createConditionsForPointerToElement(IFlowPathElementPointer pointerToElement,
			ConditionCreatorDataPack dataPack) throws PreconditionException {
		if (!pointerToElement.hasPrevious()) {
			return Collections.emptyList();
		}
		IPathElement element = pointerToElement.getPathElement();
		IPathElement previousElement = pointerToElement.getPrevious().getPathElement();
		if (previousElement.getCfgElement() instanceof IConditional) {
			// A factory is built per call because it takes the current data pack together with the
			// settings held by this creator.
			ConditionFactory factory = new ConditionFactory(dataPack, _settings);
			return factory.createConditions((IConditional)previousElement.getCfgElement(), element.getCfgElement());
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement,
			ConditionCreatorDataPack creatorDataPack) {
		if (!pointerToElement.hasPrevious()) {
			return false;
		}
		IPathElement previousElement = pointerToElement.getPrevious().getPathElement();
		if (!(previousElement.getCfgElement() instanceof IConditional)) {
			return false;
		}
		IConditional conditional = (IConditional)previousElement.getCfgElement();

		// These conditionals are skipped even though they are IConditional, so neither of their
		// successors gets conditions from this creator.
		if (conditional.getControlValue() instanceof StaticVariableInitializationGuard) {
			return false;
		}
		if (isCatchHintAssert(conditional)) {
			return false;
		}
		return true;
	}

	private boolean isCatchHintAssert(IControlFlowElement element) {
		// flag bit marking a catch hint assert
		return UControlFlowElement.checkFlag(element, UCfeFlags.CATCH_ASSERTION_HINT);
	}

	private IPreconditionSettings _settings;
}
