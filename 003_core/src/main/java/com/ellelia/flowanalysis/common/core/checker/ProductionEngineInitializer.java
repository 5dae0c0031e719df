/*
 * Production variant of EngineInitializer that adds nothing and only passes the language factory
 * and preferences to the superclass constructor.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;

public final class ProductionEngineInitializer extends EngineInitializer {

	public ProductionEngineInitializer(
			IFlowAnalysisLanguageFactory flowAnalysisLanguageFactory,
			IFAPreferences xtApplicationPreferences) {
		super(flowAnalysisLanguageFactory, xtApplicationPreferences);
	}
}
