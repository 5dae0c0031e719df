package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathIterator;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.NotifyCancelledPathsPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.common.containers.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base rule enforcer class for rules which detect incorrect sequence or
 * invocation number of a set of methods. Violations are reported only when
 * no analysed path was correct or cancelled; a later path sharing the start
 * of an already reported path is violated directly.
 */
public abstract class CallMethodsSequenceOnePathRuleEnforcer extends
		CallMethodsSequenceRuleEnforcer {

	/** Tracked regions whose scope ended, with their paths, waiting to be reported. */
	private List<Pair<Region, FlowPath>> _possibleBadRegions = null;
	/** Paths with violations. */
	private Set<Pair<FlowPath, ITyped>> _violationPaths = null;

	/** Whether any analysed path was correct. */
	private boolean _bWasAnyPathOk;

	/** Path builder listener. */
	private NotifyCancelledPathsPathBuilderListener _pathBuilderListener = null;

	protected CallMethodsSequenceOnePathRuleEnforcer(
			ParameterizableMap parameters, IRuleDescriptor descriptor,
			InputStream[] modelUrls,
			ModelAspectId[] aModelAspectIds, String[] asAttributes) {
		super(parameters, descriptor, modelUrls, aModelAspectIds, asAttributes);
		_possibleBadRegions = new ArrayList<Pair<Region, FlowPath>>();
		_violationPaths = new HashSet<Pair<FlowPath, ITyped>>();
		_bWasAnyPathOk = false;

		_pathBuilderListener = new NotifyCancelledPathsPathBuilderListener();
	}

	@Override
	public IPathBuilderListener getPathBuilderListener() {
		return _pathBuilderListener;
	}

	/**
	 * Compares both paths from their ends backwards and stops with true once path1's violation
	 * beginning is reached, so only the part after that point must match. If path1 runs out first,
	 * the result is true as well.
	 */
	private boolean isPrefix(FlowPath path1, FlowPath path2) {
		IFlowPathIterator iter1 = path1.backwardIterator();
		IFlowPathIterator iter2 = path2.backwardIterator();
		IPathElement violationBegin = path1
				.getViolationBeginningPointer().getPathElement();
		while (iter1.hasNext()) {
			// No more elements on path2, but there are some on path1.
			if (!iter2.hasNext()) {
				return false;
			}
			IPathElement nextElement = iter1.next();
			if (!nextElement.equals(iter2.next())) {
				return false;
			}
			if (nextElement.equals(violationBegin)) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Only paths recorded for the current main variable are compared; paths stored for another
	 * target object are skipped.
	 */
	private boolean isViolationPath(FlowPath path) {
		for (Pair<FlowPath, ITyped> entry : _violationPaths) {
			if (entry.getSecond().equals(getMainVariable())) {
				FlowPath violationPath = entry.getFirst();
				if (isPrefix(violationPath, path)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A path that repeats a reported violation path is violated at once; any other is cloned and
	 * held until postBuildPaths decides whether no path was correct.
	 */
	@Override
	protected void handleMainTrackedVariableScopeEnd(
			ViolationDetector detector, Region trackedRegion) {
		FlowPath path = detector.getPath();
		if (isViolationPath(path)) {
			detector.violate(trackedRegion, this);
		} else {
			_possibleBadRegions.add(new Pair<Region, FlowPath>(trackedRegion,
					path.clone()));
		}
	}

	/**
	 * Moving from the last step of the sequence means the whole sequence was called, so the path
	 * counts as correct instead of moving regions further.
	 */
	@Override
	protected void moveTrackedRegions(SimulationBasedRuleEnforcer.RuleState state, int beginningSequenceIndex) {
		// For example, with three tracked sets, index 1 moves into set 2, while index 2 has no
		// next set.
		if (beginningSequenceIndex + 1 < state.getTrackedSetsArrayList().size()) {
			state.getTrackedSetsArrayList().get(beginningSequenceIndex + 1)
					.addAll(state.getTrackedSetsArrayList().get(beginningSequenceIndex)
							.getSnapshotSet());
		} else {
			_bWasAnyPathOk = true;
		}
		// The source set is emptied in both branches so a region sits in one step at a time.
		state.getTrackedSetsArrayList().get(beginningSequenceIndex).clear();
	}

	@Override
	protected void clearTrackedRegions(SimulationBasedRuleEnforcer.RuleState state) {
		// Resetting the tracked regions counts as a correct path, which stops reporting for this
		// suspicious point.
		super.clearTrackedRegions(state);

		_bWasAnyPathOk = true;
	}

	@Override
	protected void postBuildPaths() {
		super.postBuildPaths();

		// A cancelled path counts as a correct one.
		_bWasAnyPathOk = _bWasAnyPathOk || _pathBuilderListener.isAnyPathCancelled();

		// No path was correct, so report every pending region.
		if (!_bWasAnyPathOk) {
			for (Pair<Region, FlowPath> entry : _possibleBadRegions) {
				FlowPath path = entry.getSecond();
				Violation violation = new Violation(path, path
						.getViolationBeginningPointer(), this, "", 'P');
				this.reportViolation(violation);
				_violationPaths.add(new Pair<FlowPath, ITyped>(path.clone(),
						getMainVariable()));
			}
		}
	}

	@Override
	public void notifySuspiciousPointAnalysisFinished(
			IControlFlowElement suspiciousPoint) {
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);

		// All per-point state is reset so results from one suspicious point never leak into the
		// next; the reported paths are kept for the later points of the same enforcement.
		_bWasAnyPathOk = false;
		_pathBuilderListener.resetAnyPathCancelled();
		_possibleBadRegions.clear();
	}

	@Override
	public void finalizeEnforce() {
		super.finalizeEnforce();
		_violationPaths.clear();
	}
}
