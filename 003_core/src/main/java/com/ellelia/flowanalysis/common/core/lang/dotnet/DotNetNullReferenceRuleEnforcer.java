/*
 * .NET variant of the null-pointer enforcer. Null is recognised only as the NullReference
 * singleton. Whether a null check or an assignment can be a source of null depends on the
 * asOperatorIsSourceOfNull parameter, and the two cases share one test.
 */
package com.ellelia.flowanalysis.common.core.lang.dotnet;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.npe.NullPointerRuleEnforcer;

public class DotNetNullReferenceRuleEnforcer extends NullPointerRuleEnforcer {
	
	private DotNetBaseParametersManager _dotNetParam;
	
	public DotNetNullReferenceRuleEnforcer(DotNetBaseParametersManager dotNetParam, IRuleDescriptor ruleDescriptor) {
		super(dotNetParam, ruleDescriptor);
		_dotNetParam = dotNetParam;
	}

	@Override
	protected boolean isNull(IExpression expression) {
		return NullReference.INSTANCE.equals(expression);
	}
		
	@Override
	protected boolean canNullCheckCanBeSourceOfNull(IPathElement element) {
		// With the flag off, any element except an as operator qualifies. With it on, any element
		// that has a source location qualifies, whether or not it is an as operator.
		if (!_dotNetParam.shouldAsOperatorIsSourceOfNull()) {
			return !UCfeFlags.isAsOperator(element.getCfgElement().getFlags());
		} else if (element.getCfgElement().getSourceLocation() == null) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	protected boolean assignmentCanBeSourceOfNull(IPathElement element) {
		return canNullCheckCanBeSourceOfNull(element);
	}
	
	@Override
	protected boolean shouldReportOnModelledParameterDerefence() {
		return false;
	}
}
