/*
 * Shared null-pointer parameter handling for .NET rules. It reads the asOperatorIsSourceOfNull
 * flag from the parameter map once, at construction. It builds the null-returner matcher by OR-ing
 * a matcher made from the potentialNullReturners list with the modeler for the return-null models.
 * Subclasses supply the null-not-acceptor matcher.
 */
package com.ellelia.flowanalysis.common.core.lang.dotnet;

import com.ellelia.flowanalysis.common.core.rules.npe.NullPointerRuleParametersManager;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.CompositeOrMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;

import java.util.List;

public abstract class DotNetBaseParametersManager
	extends NullPointerRuleParametersManager {
	
	private final boolean _bAsOperatorIsSourceOfNull;
	
	public DotNetBaseParametersManager(ParameterizableMap parameterizableMap) {
		super(parameterizableMap);
		// The flag is read once here, so later changes to the map are not seen by this manager.
		_bAsOperatorIsSourceOfNull = parameterizableMap.getBooleanValue("asOperatorIsSourceOfNull");

	}

	public boolean shouldAsOperatorIsSourceOfNull() {
		return _bAsOperatorIsSourceOfNull;
	}
	
	@Override
	public AbstractMethodMatcher<ModelMethodDescriptor> createNullReturnersMatcher() {
		
		List<IElementInfo> nullNotAcceptors =  _parameterizableMap.getListValue("potentialNullReturners");
		AbstractMethodMatcher<ModelMethodDescriptor> matcherBasedOnParamList = createMatcher(nullNotAcceptors,  ModelAspectId.POTENTIAL_NULL_RETURNER);
		
		AbstractMethodMatcher<ModelMethodDescriptor> matcherBasedOnXmlModels = UModels.getModeler(ModelAspectId.RETURN_NULL_MODEL, _parameterizableMap);
		// A method counts as a null returner when either the parameter-list matcher or the model
		// matcher matches it.
		return CompositeOrMethodMatcher.create(new AbstractMethodMatcher[] {matcherBasedOnParamList, matcherBasedOnXmlModels});
	}		
}
