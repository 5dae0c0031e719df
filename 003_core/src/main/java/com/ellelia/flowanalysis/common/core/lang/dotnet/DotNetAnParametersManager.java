package com.ellelia.flowanalysis.common.core.lang.dotnet;

import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

/**
 * Parameters for the ArgumentNullException rule, where methods that must not receive null come
 * from the given matcher.
 */
public class DotNetAnParametersManager extends DotNetBaseParametersManager {

	private final AbstractMethodMatcher<IMethodDescriptor> _aneMethodsMatcher;
	
	public DotNetAnParametersManager(AbstractMethodMatcher<IMethodDescriptor> aneMethodsMatcher,
			ParameterizableMap parameterizableMap) {
		super(parameterizableMap);
		_aneMethodsMatcher = aneMethodsMatcher;
	}
	
	@Override
	public AbstractMethodMatcher<IMethodDescriptor> createNullNotAcceptors() {
		// The given matcher is wrapped so it applies only to methods without a CFG.
		return new ArgumentNullMethodMatcher(_aneMethodsMatcher);
	}
	
	/**
	 * Matcher that returns a descriptor only for methods with no CFG that the wrapped matcher also
	 * matches.
	 */
	private static final class ArgumentNullMethodMatcher
		extends AbstractMethodMatcher<IMethodDescriptor> {

		private final AbstractMethodMatcher<IMethodDescriptor> _aneMethodsMatcher;

		ArgumentNullMethodMatcher(AbstractMethodMatcher<IMethodDescriptor> aneMethodsMatcher) {
			this._aneMethodsMatcher = aneMethodsMatcher;
		}

		@Override
		public IMethodDescriptor getMaskedAssociatedObject(IModelMethod method, IModelType cls) {
			// If this method has a CFG (is not empty), we can treat it like any other method and use
			// standard interprocedural propagation.
			if (Configuration.getScopedMethodInfoProvider().getMethodInfo(method).getCfgs().length > 0)
				return null;

			// Only methods with empty CFGs are matched against the ANE methods.
			return _aneMethodsMatcher.getAssociatedObject(method, cls);
		}
	}
}
