package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.core.analyser.IThrownTypesProvider;
import com.ellelia.xtest.repository.api.IArchivist;

/**
 * Provides CFG models of the language which is 
 * defined by {@link IFlowAnalysisLanguageFactory}.
 */
public interface IFALanguageModelProvider {
	
	/**
	 * Returns the archive that holds the CFG models.
	 */
	IArchivist getCfgModels();
	
	IThrownTypesProvider getThrownTypesProvider();
	
}
