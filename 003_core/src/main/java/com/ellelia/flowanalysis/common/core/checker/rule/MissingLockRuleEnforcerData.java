/*
 * Collects per-variable lock usage records into one shared list and folds records for the same
 * variable together. processData sends each incoming batch through the synchronized private merge.
 * merge(RuleEnforcerData) folds another instance's collected list into this one in the same way.
 * MissingLockRulePostProcessor later reads the list through getUsedVariablesGlobalData.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.forward.MissingLockVariableData;

import java.util.ArrayList;
import java.util.List;

public class MissingLockRuleEnforcerData extends RuleEnforcerData<List<MissingLockVariableData>> {
	private static final long serialVersionUID = -5608012457592371109L;

	/**
	 * Holds one entry per distinct variable, matched by equals. The getter returns this list
	 * object itself.
	 */
	private List<MissingLockVariableData> _usedVariablesGlobalData = new ArrayList<MissingLockVariableData>();

	public MissingLockRuleEnforcerData(IRulePostProcessor rulePostProcessor) {
		super(rulePostProcessor);
	}

	/**
	 * Synchronized on this instance so that concurrent calls cannot interleave the indexOf, add
	 * and merge steps on the shared list.
	 */
	private synchronized void merge(List<MissingLockVariableData> usedVariablesData) {
		for (MissingLockVariableData data : usedVariablesData) {
			int index = _usedVariablesGlobalData.indexOf(data);
			if (index == -1)
			{
				index = _usedVariablesGlobalData.size();
				// A variable not yet in the list gets a fresh record built from its variable and
				// presentation, and the incoming data is then merged into that record. Incoming
				// objects are therefore never stored in the list themselves.
				_usedVariablesGlobalData.add(new MissingLockVariableData(data.getVariable(), data.getPresentation()));
			}
			_usedVariablesGlobalData.get(index).merge(data);
		}
	}
	
	public List<MissingLockVariableData> getUsedVariablesGlobalData()
	{
		return _usedVariablesGlobalData;
	}

	@Override
	public void processData(List<MissingLockVariableData> usedVariablesData) {
		merge(usedVariablesData);
	}

	@Override
	public void merge(RuleEnforcerData<List<MissingLockVariableData>> ruleData) {
		// Throws ClassCastException if given any RuleEnforcerData that is not a
		// MissingLockRuleEnforcerData.
		MissingLockRuleEnforcerData missingLockData = (MissingLockRuleEnforcerData) ruleData;
		merge(missingLockData._usedVariablesGlobalData);
	}
}
