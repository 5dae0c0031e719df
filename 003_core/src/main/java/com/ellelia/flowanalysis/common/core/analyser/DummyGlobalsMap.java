package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.language.IModelMethod;

/**
 * Dummy implementation which reports no accessed globals and no global values.
 */
public final class DummyGlobalsMap implements IGlobalsMap {

	
	private DummyGlobalsMap() {
		//Do nothing
	}

	public GlobalVariable[] getAccessedGlobals(IModelMethod method) {
		// Callers get the shared empty array, so they must not write into it.
		return GlobalVariable.EMPTY;
	}

	public Value getGlobalValue(GlobalVariable global) {
		// Always null, so callers must treat a null value as unknown rather than dereference it.
		return null;
	}
	
	public static DummyGlobalsMap INSTANCE= new DummyGlobalsMap();
}
