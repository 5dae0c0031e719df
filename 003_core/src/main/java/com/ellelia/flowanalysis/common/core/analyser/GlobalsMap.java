/*
 * Read-only lookup, filled by GlobalsMapBuilder, from each method to the global variables it
 * accesses and from constant globals to their defining expression.
 */
package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.language.IModelMethod;

import java.io.Serializable;
import java.util.Map;

public class GlobalsMap implements IGlobalsMap, Serializable {

	private static final long serialVersionUID = -1249764986252156716L;

	private final Map<IModelMethod, GlobalVariable[]> _map;
	private final Map<GlobalVariable, IExpression> _globalsValuesMap;

	GlobalsMap(Map<IModelMethod, GlobalVariable[]> map, Map<GlobalVariable, IExpression> globalsValuesMap) {
		_map = map;
		_globalsValuesMap = globalsValuesMap;
	}

	@Override
	public GlobalVariable[] getAccessedGlobals(IModelMethod method) {
		// The stored array itself is returned, not a copy.
		GlobalVariable[] result = _map.get(method);
		if (result == null) {
			// Methods with no entry (the builder stores only non-empty arrays) get the shared
			// EMPTY array, never null.
			return GlobalVariable.EMPTY;
		}

		return result;
	}

	@Override
	public IExpression getGlobalValue(GlobalVariable globalVariable) {
		// Returns null for any global that was not recorded with an integer, string or
		// array-initializer value.
		return _globalsValuesMap.get(globalVariable);
	}
}
