/*
 * Supplies the C++ answers that the common analysis core asks for through CfgLanguageTools. Guard
 * detection goes to GraphProducer, and method filtering goes to the shared ArtificalMethodFilter
 * instance.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.core.CfgLanguageTools;
import com.ellelia.flowanalysis.common.language.IMethodFilter;

/**
 * Provides C++ specific information for data flow analysis core.
 */
public final class CppCfgLanguageTools extends CfgLanguageTools {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.CfgLanguageTools#isGuardDefinition(
	 * com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement)
	 */
	@Override
	public boolean isGuardDefinition(IControlFlowElement cfe) {
		// Guard recognition is decided entirely by GraphProducer, so this class keeps no state of
		// its own.
		return GraphProducer.isGuardDefinition(cfe);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.CfgLanguageTools#getMethodFilter()
	 */
	@Override
	public IMethodFilter getMethodFilter() {
		return ArtificalMethodFilter.INSTANCE;
	}

}
