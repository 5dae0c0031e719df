/*
 * Stores the timed-lock calls with their global variable, each variable's incorrect init calls,
 * and the variables having a correct init. It holds data for one method CFG, or for several once
 * merge has combined them. The getters return the live collections, so changes by callers, such as
 * the post-processor's sort, affect this object.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CppMtxTimedLockVariableData implements Serializable {

	private static final long serialVersionUID = -6331556401531974504L;

	/**
	 * Keyed by the lock call, so adding or merging the same call again keeps only the latest
	 * variable.
	 */
	private final Map<MethodEntering, GlobalVariable> _timedLockMap = new HashMap<MethodEntering, GlobalVariable>();
	private final Map<GlobalVariable, List<MethodEntering>> _incorrectInitMap = new HashMap<GlobalVariable, List<MethodEntering>>();
	private final Set<GlobalVariable> _correctInitSet = new HashSet<GlobalVariable>();

	public void addTimedLock(MethodEntering element, GlobalVariable variable) {
		_timedLockMap.put(element, variable);
	}

	public void addIncorrectInit(MethodEntering element, GlobalVariable variable) {
		List<MethodEntering> list = _incorrectInitMap.get(variable);
		if (list == null) {
			list = new ArrayList<MethodEntering>();
			_incorrectInitMap.put(variable, list);
		}
		list.add(element);
	}

	public void addCorrectInit(GlobalVariable variable) {
		_correctInitSet.add(variable);
	}

	/**
	 * Lock entries from other replace clashing keys, init lists are appended without removing
	 * duplicates, and correct-init sets are united.
	 */
	public void merge(CppMtxTimedLockVariableData other) {
		_timedLockMap.putAll(other._timedLockMap);
		for (Map.Entry<GlobalVariable, List<MethodEntering>> entry : other._incorrectInitMap.entrySet()) {
			List<MethodEntering> list = _incorrectInitMap.get(entry.getKey());
			if (list == null) {
				list = new ArrayList<MethodEntering>();
				_incorrectInitMap.put(entry.getKey(), list);
			}
			list.addAll(entry.getValue());
		}
		_correctInitSet.addAll(other._correctInitSet);
	}

	public Map<MethodEntering, GlobalVariable> getTimedLockMap() {
		return _timedLockMap;
	}

	public Map<GlobalVariable, List<MethodEntering>> getIncorrectInitMap() {
		return _incorrectInitMap;
	}

	public Set<GlobalVariable> getCorrectInitSet() {
		return _correctInitSet;
	}
}
