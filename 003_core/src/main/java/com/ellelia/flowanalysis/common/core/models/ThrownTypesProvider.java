/*
 * Builds the list of exception types a method may throw by combining types named in a throws model
 * with those from a default provider. getThrownTypes first resolves the modeled type names through
 * the method's project, then appends the default provider's types unless the override model
 * matches the method. Initialization, clearing and the argument-null matcher are delegated to the
 * default provider.
 */
package com.ellelia.flowanalysis.common.core.models;

import com.ellelia.flowanalysis.common.core.analyser.DeclaredThrownTypesProvider;
import com.ellelia.flowanalysis.common.core.analyser.IThrownTypesProvider;
import com.ellelia.flowanalysis.common.core.analyser.InitializationFailedException;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelProject;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ThrowsDescriptor;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ThrownTypesProvider implements IThrownTypesProvider {
	
	public ThrownTypesProvider() {
		this(new DeclaredThrownTypesProvider());
	}
	
	public ThrownTypesProvider(IThrownTypesProvider defaultProvider) {
		// The matchers come back in the order of this array and are read by index below, so
		// reordering it changes which field gets which matcher.
		ModelAspectId[] aspects = {
			ModelAspectId.THROWS_MODEL,
			ModelAspectId.OVERRIDE_THROWS_MODEL,
			ModelAspectId.ALWAYS_THROWS_MODEL
		};
		_defaultProvider = defaultProvider;
		AbstractMethodMatcher[] matchers = UModels.getModelers(aspects);
		_throwsModeler = matchers[0];
		_overriddenThrowsModeler = matchers[1];
		_alwaysThrowsModeler = matchers[2];
	}

	public void initialize(final IParasoftServiceContext context, final IProgressMonitor progressMonitor)
		throws InitializationFailedException {
		_defaultProvider.initialize(context, progressMonitor);
	}

	public IModelGeneralType[] getThrownTypes(final IModelMethod method) {
		_profiler.start();
		try {
			// An insertion-ordered set keeps modeled types first and drops repeats; a model
			// listing A, B plus a default of B, C gives A, B, C.
			Set<IModelGeneralType> thrownTypes = new LinkedHashSet<IModelGeneralType>();
			collectModeledExceptions(thrownTypes, method);
			// When the override model matches, only modeled types are returned, which is an empty
			// array if there is no throws descriptor either.
			if (!_overriddenThrowsModeler.match(method)) {
				thrownTypes.addAll(Arrays.asList(_defaultProvider.getThrownTypes(method)));
			}
			return UModelGeneralType.toGeneralTypeArray(thrownTypes);
		}
		finally {
			_profiler.stop();
		}
	}

	public boolean isAlwaysThrows(IModelMethod method) {
		return _alwaysThrowsModeler.match(method);
	}

	private void collectModeledExceptions(Collection<IModelGeneralType> result, IModelMethod method) {
		ThrowsDescriptor descriptor = _throwsModeler.getAssociatedObject(method);
		// A method without a throws descriptor adds nothing here, but the default provider's types
		// may still be added by the caller.
		if (descriptor == null) {
			return;
		}
		IModelProject project = method.getProject();
		// Without a project the names cannot be resolved, so all modeled types are skipped for
		// this method.
		if (project == null) {
			Logger.INSTANCE.debug(UFormat.format("Got null project for method: {0}", method)); //$NON-NLS-1$
			return;
		}
		String[] asThrownTypes = descriptor.getThrownTypes();
		for (int i = 0; i < asThrownTypes.length; ++i) {
			final String sThrownType = asThrownTypes[i];
			IModelGeneralType thrownType = project.findGeneralType(sThrownType);
			// Unknown type names are logged and skipped, so the result can hold fewer types than
			// the descriptor names.
			if (thrownType == null) {
				Logger.INSTANCE.debug(UFormat.format("Type for name:\"{0}\" was not found", sThrownType)); //$NON-NLS-1$
			}
			else {
				result.add(thrownType);
			}
		}
	}

	public AbstractMethodMatcher<?> getArgumentNullExceptionMatcher() {
		return _defaultProvider.getArgumentNullExceptionMatcher();
	}

	public void clear() {
		_defaultProvider.clear();
	}

	private final IThrownTypesProvider _defaultProvider;
	private final AbstractMethodMatcher<ThrowsDescriptor> _throwsModeler;
	private final AbstractMethodMatcher _overriddenThrowsModeler;
	private final AbstractMethodMatcher _alwaysThrowsModeler;
	private final PerformanceMeter _profiler = UProfiler.getMeter("ThrownTypesProvider.getThrownTypes"); //$NON-NLS-1$

}
