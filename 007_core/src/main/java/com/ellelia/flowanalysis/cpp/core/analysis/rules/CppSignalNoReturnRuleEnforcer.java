/*
 * Enforces a rule on handlers registered with "signal" whose first argument is a constant signal
 * number in a configured list. The can* overrides tell the base enforcer that such a handler may
 * throw bad_alloc or other exceptions and may terminate, but may not return to its caller.
 * canBeSuspiciousPointImpl picks which handler entries are examined and records the matching
 * registration call.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.util.List;
import java.util.Set;

public class CppSignalNoReturnRuleEnforcer extends AbstractCppHandlerRuleEnforcer
{
	/**
	 * Signal numbers whose handlers fall under this rule; each is compared with the integer value
	 * of a registration's first argument.
	 */
	private final List<Integer> _noReturnSignalValues;

	protected CppSignalNoReturnRuleEnforcer(final ParameterizableMap parameters, final IRuleDescriptor descriptor,
			final String sRequiredTypeOfHandler, final String sTypeHandlerMessage, final List<Integer> noReturnSignalValues)
	{
		super(parameters, descriptor, sRequiredTypeOfHandler, sTypeHandlerMessage);
		_noReturnSignalValues = noReturnSignalValues;
	}

	@Override
	protected boolean canThrowExceptionBadAlloc()
	{
		return true;
	}

	@Override
	protected boolean canThrowExceptionOther()
	{
		return true;
	}

	@Override
	protected boolean canTerminateExecution()
	{
		return true;
	}

	@Override
	protected boolean canReturnToCaller()
	{
		return false;
	}

	@Override
	public boolean canBeSuspiciousPointImpl(final IPathElement element)
	{
		final IControlFlowElement cfgElement = element.getCfgElement();
		// Only method leaders the utility deems interesting are considered; getCalls yields the
		// registrations for this element, and null means there are none.
		if (UControlFlowElement.isInterestingMethodLeader(cfgElement))
		{
			final Set<IMethodCall> calls = getCalls(cfgElement);
			if (calls == null) return false;
			for (final IMethodCall call : calls)
			{
				final ISimpleExpression[] aParameters = call.getParameters();
				// A first argument that is not an integer constant can't be compared, so that
				// registration is skipped. With the list [2, 15], signal(15, h) matches and
				// signal(n, h) does not.
				if (aParameters[0] instanceof IntegerConstant)
				{
					if (_noReturnSignalValues.contains((((IntegerConstant) aParameters[0]).getNumber().intValue())))
					{
						// The matching registration is kept in the inherited field; when several
						// registrations match, only the first in iteration order is kept.
						_registrationCall = call;
						return true;
					}
				}
			}
		}
		return false;
	}
}
