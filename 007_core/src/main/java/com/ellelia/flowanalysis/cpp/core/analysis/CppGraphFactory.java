/*
 * Base for C++ graph factories. Its cache reset always clears the member-pointer and
 * artificial-method caches, and clears the general-type cache only when asked.
 */
package com.ellelia.flowanalysis.cpp.core.analysis;

import com.ellelia.flowanalysis.cpp.core.language.CppGeneralTypeFactory;

public abstract class CppGraphFactory implements ICppGraphFactory {

	protected CppGraphFactory() {
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellelia.flowanalysis.common.core.CfgFactory#clearCaches(boolean)
	 */
	@Override
	public void clearCaches(boolean includingLanguageCaches) {
		UMemberPointer.clear();
		UArtificialMethodsFactory.clear();
		if (includingLanguageCaches) {
			CppGeneralTypeFactory.clearCache();
		}
	}
}
