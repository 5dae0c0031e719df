package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;

/**
 * Collects the per method data from all methods into one instance so the post processor can match
 * locks with inits across the program.
 */
public class CppMtxTimedLockEnforcerData extends RuleEnforcerData<CppMtxTimedLockVariableData> {

	private static final long serialVersionUID = 326205495352458470L;

	private final CppMtxTimedLockVariableData _data = new CppMtxTimedLockVariableData();

	public CppMtxTimedLockEnforcerData(IRulePostProcessor rulePostProcessor) {
		super(rulePostProcessor);
	}

	public CppMtxTimedLockVariableData getData() {
		return _data;
	}

	/**
	 * Merging is synchronized because data from several methods can arrive on different threads.
	 */
	private synchronized void merge(CppMtxTimedLockVariableData other) {
		_data.merge(other);
	}

	@Override
	public void processData(CppMtxTimedLockVariableData data) {
		merge(data);
	}

	/**
	 * Merges the data collected in another rule enforcer data instance into this one.
	 * 
	 * @param other rule enforcer data to merge
	 */
	@Override
	public void merge(RuleEnforcerData<CppMtxTimedLockVariableData> other) {
		// Assumes that the other instance is of this class; any other type throws a class cast
		// exception.
		merge(((CppMtxTimedLockEnforcerData) other)._data);
	}
}
