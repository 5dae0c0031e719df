/*
 * Builds multithreading rule parameters on top of ResourceLeaksParameters. The constructor hands
 * the superclass two flags, seven model customizations and a preferences identifier. Each
 * customization binds one model aspect to the function that yields the preference key for the API
 * at a given index. This lets the configured acquire, thread-creating, release, sleep,
 * lock-destroying and condition-wait methods feed the matching model. shouldProcessMemoryResource
 * opts this parameter set out of memory resources.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;

public class MultithreadingRuleParameters extends ResourceLeaksParameters {
	public MultithreadingRuleParameters() {
		super(false, true, new ModelMethodsCustomization[] {
			new ModelMethodsCustomization(ModelAspectId.OPEN_RESOURCE_MODEL) {
				@Override
				protected String getPreferencesKey(int apiIndex) {
					return UFlowAnalysisPreferences.getAquireMethodsPreferenceKey(apiIndex);
				}
			},
			new ModelMethodsCustomization(ModelAspectId.HANDLER) {
				@Override
				protected String getPreferencesKey(int apiIndex) {
					return UFlowAnalysisPreferences.getThreadCreatingFunctionsPreferenceKey(apiIndex);
				}
			},
			new ModelMethodsCustomization(ModelAspectId.CLOSE_RESOURCE_MODEL) {
				@Override
				protected String getPreferencesKey(int apiIndex) {
					return UFlowAnalysisPreferences.getReleaseMethodsPreferenceKey(apiIndex);
				}
			},
			new ModelMethodsCustomization(ModelAspectId.FORBIDDEN_METHOD_MODEL) {
				@Override
				protected String getPreferencesKey(int apiIndex) {
					return UFlowAnalysisPreferences.getSleepMethodsPreferenceKey(apiIndex);
				}
			},
			new ModelMethodsCustomization(ModelAspectId.DESTROY_LOCK_MODEL) {
				@Override
				protected String getPreferencesKey(int apiIndex) {
					return UFlowAnalysisPreferences.getDestroyLockMethodsPreferenceKey(apiIndex);
				}
			},
			new ModelMethodsCustomization(ModelAspectId.DOUBLE_LOCK) {
				// Reuses the acquire-methods key, so the same configured methods serve both
				// OPEN_RESOURCE_MODEL and DOUBLE_LOCK.
				@Override
				protected String getPreferencesKey(int apiIndex) {
					return UFlowAnalysisPreferences.getAquireMethodsPreferenceKey(apiIndex);
				}
			},
			new ModelMethodsCustomization(ModelAspectId.WAIT_COND_LOCK_MODEL) {
				@Override
				protected String getPreferencesKey(int apiIndex) {
					return UFlowAnalysisPreferences.getConditionVariableWaitMethodsPreferenceKey(apiIndex);
				}
			}
		}, "com.ellelia.xtest.checker.flowanalysis.multithreading.apis"); //$NON-NLS-1$
	}
	/**
	 * Returns false unconditionally, whatever the superclass would decide.
	 */
	@Override
	public boolean shouldProcessMemoryResource() {
		return false;
	}

}
