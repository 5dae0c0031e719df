/*
 * Parameter manager for a .NET null-reference rule that takes its null-not-acceptor methods from a
 * model stream supplied by the caller. Null-returner and as-operator handling are inherited
 * unchanged.
 */
package com.ellelia.flowanalysis.common.core.lang.dotnet;

import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;

public class DotNetStrNullParametersManager
	extends DotNetBaseParametersManager {

	private final InputStream _notNullAceptorModels;
	
	public DotNetStrNullParametersManager(InputStream notNullAceptorModels,	ParameterizableMap parameterizableMap) {
		super(parameterizableMap);
		_notNullAceptorModels = notNullAceptorModels;
	}

	@Override
	public AbstractMethodMatcher<ModelMethodDescriptor> createNullNotAcceptors() {
		// Each call builds a model from the stored stream, reading non-null entries as the
		// PARAMETER_NON_NULL aspect, and returns that aspect's modeler.
		final SimpleModelAspectInterpreter interpreter = new SimpleModelAspectInterpreter(ModelAspectId.PARAMETER_NON_NULL, "non-null");
        return UModels.<ModelMethodDescriptor>buildModel(new InputStream[] {_notNullAceptorModels}, interpreter).getModeler(ModelAspectId.PARAMETER_NON_NULL);
	}
}
