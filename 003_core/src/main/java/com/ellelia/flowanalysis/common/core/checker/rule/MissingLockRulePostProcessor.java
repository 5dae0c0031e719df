/*
 * Turns the merged lock usage records into violations for variables that are usually accessed
 * under a lock but sometimes are not. For each variable, getPreferredLocksSet chooses the lock set
 * that the allowed ratio accepts. addViolations then reports each path element of every usage
 * group that falls outside that set. A final pass drops a violation when another violation at the
 * same path element has a variable whose visited l-values include the first one's variable. The
 * two parameters read at construction select the mode and the threshold used throughout.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.UViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.forward.MissingLockVariableData;
import com.ellelia.flowanalysis.common.core.rules.forward.MissingLockVariableData.UsagesData;
import com.ellelia.flowanalysis.common.core.rules.forward.MissingLockViolation;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MissingLockRulePostProcessor implements IRulePostProcessor {
	private static final long serialVersionUID = 2735438442099735412L;

	public static final String ALLOWED_USAGES_IN_CRITICAL_SECTION_RATIO = "allowedUsagesInCriticalSections"; //$NON-NLS-1$
	/**
	 * The largest fraction of usages that may lie outside the preferred lock set for that set
	 * still to be chosen. For example, 0.2 accepts 2 unguarded usages out of 10.
	 */
	private double _allowedSyncToNotSyncUsageRatio;
	public static final String LOCK_AND_UNLOCK_DEFULT_COMPARE_MODE_KEY = "compareLockedToUnlockedRatio"; //$NON-NLS-1$
	/**
	 * When true, usages are split only into locked and unlocked ones, and only unlocked usages are
	 * reported. When false, specific lock sets are compared with each other.
	 */
	private boolean _lockAndUnlockedCompareMode = false;
	
	private final IRuleDescriptor _descriptor;
	private final IRuleEnforcer _enforcerForPostProcess;

	public MissingLockRulePostProcessor(ParameterizableMap params, IRuleDescriptor descriptor, IRuleEnforcer enforcerForPostProcess) {
		initializeProperties(params);
		_descriptor = descriptor;
		_enforcerForPostProcess = enforcerForPostProcess;
	}

	private void initializeProperties(ParameterizableMap properties)
	{
		_allowedSyncToNotSyncUsageRatio = properties.getDoubleValue(ALLOWED_USAGES_IN_CRITICAL_SECTION_RATIO);
		_lockAndUnlockedCompareMode = properties.getBooleanValue(LOCK_AND_UNLOCK_DEFULT_COMPARE_MODE_KEY);
	}
	
	@Override
	public List<FAViolation> postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData) {
		List<ViolationData> violationsData = new ArrayList<ViolationData>();
		MissingLockRuleEnforcerData mlockData = (MissingLockRuleEnforcerData) ruleData;

		for (MissingLockVariableData data : mlockData.getUsedVariablesGlobalData()) {
			// A variable needs at least two usage groups, since one group gives nothing to
			// compare. In lock-set mode, a variable with any FAKE lock is skipped entirely.
			if (data.getUsagesData().size() > 1 && !containsFakeLock(data)) {
				MissingLockVariableData.UsagesData preferredData = getPreferredLocksSet(data);
				if (preferredData == null)
					continue;
				for (MissingLockVariableData.UsagesData usageData : data.getUsagesData()) {
					// Compare mode reports every lock-free group. Lock-set mode reports groups
					// other than the preferred one whose locks do not include all preferred locks,
					// so a superset such as {L, M} is not reported against a preferred {L}.
					if (_lockAndUnlockedCompareMode && usageData.getLockingObjects().size() == 0) 
						addViolations(violationsData, usageData, preferredData, data);
					else if (!_lockAndUnlockedCompareMode && !preferredData.equals(usageData) && !usageData.getLockingObjects().containsAll(preferredData.getLockingObjects()))
						addViolations(violationsData, usageData, preferredData, data);
				}
			}
		}

		List<FAViolation> result = new ArrayList<FAViolation>();
		
		// Quadratic pass over all pairs; index and index2 track positions so that an entry is not
		// compared with itself.
		int index = -1;
		for (ViolationData data : violationsData) {
			++index;
			boolean bReport = true;
			
			int index2 = -1;
			for (ViolationData data2 : violationsData) {
				if (index == ++index2)
					continue;
				if (data._element.equals(data2._element)) {
					ParentValueVisitor parentVisitor = new ParentValueVisitor(data._variable);
					data2._variable.visitAllLValues(parentVisitor);
					// This violation is suppressed when its variable equals one of the l-values
					// visited on another violation's variable at the same element.
					if (parentVisitor._bIsParent) {
						bReport = false;
						break;
					}
				}
			}
			if (bReport)
				result.add(data._violation);
		}
		
		return result;
	}

	/**
	 * Sets _bIsParent once any visited l-value equals the target value; later visits cannot clear
	 * it.
	 */
	private static class ParentValueVisitor implements ILValueVisitor
	{
		private ILValue _value;
		private boolean _bIsParent;

		public ParentValueVisitor(ILValue value)
		{
			_value = value;
			_bIsParent = false;
		}
		public void visit(ILValue value)
		{
			if (!_bIsParent && value.equals(_value))
				_bIsParent = true;
		}
	};
	
	private void addViolations(List<ViolationData> result, MissingLockVariableData.UsagesData usageData, MissingLockVariableData.UsagesData preferredData, MissingLockVariableData data)
	{
		// The legacy messages flag is looked up by this rule's id, and improved presentation is
		// its negation.
		boolean isImprovedPresentationEnabled = !FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(_descriptor.getRuleDescription().getRuleId());
		for (IPathElement element : usageData.getAllPathElements()) {
			MissingLockViolation violation = MissingLockViolation.getViolation(element, _enforcerForPostProcess, data, preferredData, _allowedSyncToNotSyncUsageRatio, isImprovedPresentationEnabled);
			// A null result means the violation failed validation, and it is dropped.
			FAViolation resultViolation = UViolation.getFAViolationWithValidation(violation, _enforcerForPostProcess);
			if (resultViolation != null)
				result.add(new ViolationData(resultViolation, data.getVariable(), element));
		}
	}

	public com.ellelia.flowanalysis.common.core.rules.forward.MissingLockVariableData.UsagesData getPreferredLocksSet(MissingLockVariableData varData) {
		List<UsagesData> usagesData = new ArrayList<UsagesData>(varData.getUsagesData());
		// Works on a sorted copy, so the order of the stored groups is left untouched. In lock-set
		// mode the comparator's order decides which qualifying group wins, because the first one
		// found is returned.
		Collections.sort(usagesData, new MissingLockVariableData.UsagesDataComparator());

		if (_lockAndUnlockedCompareMode) {
			int inside = 0, outside = 0;
			List<com.ellelia.flowanalysis.common.core.rules.forward.MissingLockVariableData.ILValueString> locks = new ArrayList<com.ellelia.flowanalysis.common.core.rules.forward.MissingLockVariableData.ILValueString>();
			locks.add(MissingLockVariableData.FAKE);
			// A synthetic group holding only the FAKE lock, which collects the path elements and
			// the usage count of all locked groups.
			UsagesData result = varData.new UsagesData(locks, null);
			
			if (usagesData.isEmpty())
				return null;
		
			for (UsagesData checkedData : usagesData) {
				if (checkedData.getLockingObjects().size() == 0)
					outside = checkedData.getUsages();
				else {
					inside += checkedData.getUsages();
					result.addPathElements(checkedData);
				}
			}
			// Zero total usages would divide by zero, so no preferred set is returned.
			if ((outside + inside) == 0)
				return null;
			// For example, 1 unlocked and 9 locked usages give 0.1. That is accepted under a 0.2
			// limit, and the synthetic group is returned with 9 usages.
			double res = (double) outside / (outside + inside);
			if (res <= _allowedSyncToNotSyncUsageRatio) {
				result.addUsages(inside);
				return result;
			}
		} else {
			for (UsagesData checkedData : usagesData) {
				if (checkedData.getLockingObjects().size() == 0)
					continue;
				// Groups whose locks include all of the candidate's locks count for the candidate;
				// all other groups count against it.
				int otherUsagesSum = 0, checkedDataUsageSum = 0;
				for (UsagesData data : usagesData) {
					if (!data.equals(checkedData)) {
						if (!data.getLockingObjects().containsAll(checkedData.getLockingObjects())) {
							otherUsagesSum += data.getUsages();
							continue;
						}
						checkedDataUsageSum += data.getUsages();
					}
				}
				checkedDataUsageSum += checkedData.getUsages();
				// For example, with groups {L}:8, {L,M}:1 and {}:1, candidate {L} gets 8+1=9 and
				// the others get 1, for a ratio of 0.1. If both sums are 0 the result is NaN, the
				// comparison is false and the candidate is passed over.
				double res = (double) otherUsagesSum / (checkedDataUsageSum + otherUsagesSum);
				if (res <= _allowedSyncToNotSyncUsageRatio)
					return checkedData;
			}
		}
		return null;
	}

	private boolean containsFakeLock(MissingLockVariableData varData) {
		// Compare mode never skips a variable because of the FAKE lock.
		if (_lockAndUnlockedCompareMode)
			return false;
		for (com.ellelia.flowanalysis.common.core.rules.forward.MissingLockVariableData.UsagesData data : varData
				.getUsagesData()) {
			if (data.getLockingObjects().contains(MissingLockVariableData.FAKE))
				return true;
		}
		return false;
	}

	/**
	 * Keeps a produced violation together with the variable and the path element that the
	 * duplicate check compares.
	 */
	private static class ViolationData
	{
		private final FAViolation _violation;
		private final ILValue _variable;
		private final IPathElement _element;

		private ViolationData(FAViolation violation, ILValue variable, IPathElement element) {
			_violation = violation;
			_variable = variable;
			_element = element;
		}
	}
}
