/*
 * Records which control-flow elements lie on cancelled path building, so that subclasses can check
 * this set after paths are built. A path-builder listener reacts to each cancelled path that was
 * not stopped by a safe instruction, and to a whole build being cancelled, by marking elements in
 * a set shared with subclasses. Dummy conditionals mapped to marked elements are marked too. The
 * detector stores the first element of its path, which is the search start when a build is
 * cancelled without a path list. The shared sets are emptied once each suspicious point is
 * finished.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.utils.UCfg;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathIterator;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class UnnecessaryConditionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	/**
	 * Filled by the listener and read by subclasses through the getter; cleared after every
	 * suspicious point.
	 */
	private Set<IControlFlowElement> _elementsWithCancelledPaths = new HashSet<>();
	/**
	 * Only exposed to subclasses and cleared here; nothing in this class adds to it.
	 */
	private Set<IConditional> _conditionalsInsideLocks = new HashSet<>();
	private NotifyCancelledPathsPathBuilderListener _pathBuilderListener = new NotifyCancelledPathsPathBuilderListener();
	/**
	 * Set when a detector is built and used as the start when a whole build is cancelled with no
	 * path list, so a detector must exist before that callback.
	 */
	private IPathElement _pathBeginning = null;

	public UnnecessaryConditionRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new UnnecessaryConditionViolationDetector(state);
	}

	@Override
	@SuppressWarnings("deprecation")
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null);
	}

	@Override
	public IPathBuilderListener getPathBuilderListener() {
		return _pathBuilderListener;
	}

	protected Set<IControlFlowElement> getElementsWithCancelledPaths() {
		return _elementsWithCancelledPaths;
	}

	protected Set<IConditional> getConditionalsInsideLocks() {
		return _conditionalsInsideLocks;
	}

	protected IPathElement getPathBeginning() {
		return _pathBeginning;
	}

	protected class UnnecessaryConditionViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		protected UnnecessaryConditionViolationDetector(RuleState ruleState) {
			super(ruleState);
			_pathBeginning = ruleState.getPath().getFirstPathElement();
		}
	}

	protected class NotifyCancelledPathsPathBuilderListener extends PathBuilderListener {

		/**
		 * Maps a CFG element to a dummy conditional standing for it; when the element is marked
		 * cancelled the dummy is marked as well. Empty unless a subclass sets it.
		 */
		private Map<IControlFlowElement, AlwaysSameValueDummyConditional> _definitionsWithoutConditional = new HashMap<>();

		protected void setDefinitionsWithoutConditional(Map<IControlFlowElement, AlwaysSameValueDummyConditional> definitionsWithoutConditional) {
			_definitionsWithoutConditional = definitionsWithoutConditional;
		}

		// Marks everything reachable from the cancel element, plus everything reachable from none
		// of the given elements, as having cancelled paths.
		private void analyzeCancelPath(IControlFlowElement cancelElement, Set<IControlFlowElement> notCancelElements) {
			// Example: the cancel element C reaches X and Y, and a kept element K reaches only Y
			// and Z; C, X and Y are marked, Z and K are not.
			Set<IControlFlowElement> visitedElements = new HashSet<>();
			UCfg.buildBreadthFirstSearchTree(cancelElement, visitedElements);
			Set<IControlFlowElement> cancelElements = new HashSet<>(visitedElements);
			for (IControlFlowElement notCancelElement : notCancelElements)
				UCfg.buildBreadthFirstSearchTree(notCancelElement, visitedElements);
			// Any element of the whole CFG that neither search reached is marked as well.
			Iterator<IControlFlowElement> iter = cancelElement.getCfg().iterator();
			while (iter.hasNext()) {
				IControlFlowElement next = iter.next();
				if (!visitedElements.contains(next)) {
					cancelElements.add(next);
				}
			}
			_elementsWithCancelledPaths.addAll(cancelElements);
			// Marks the dummy conditional of each marked element that has one.
			cancelElements.stream().filter((element) -> (_definitionsWithoutConditional.containsKey(element))).forEach((element) -> {
				_elementsWithCancelledPaths.add(_definitionsWithoutConditional.get(element));
			});
		}

		private void addCancelPathElement(FlowPath path) {
			Set<IControlFlowElement> notCancelElements = new HashSet<>();

			IFlowPathIterator iter = path.iterator();
			// Tracks call depth: MethodEntering is recorded before depth rises and MethodExit is
			// skipped before depth falls, so only top-level elements are collected. Example: A,
			// enter, B, exit, C gives A, enter and C; C becomes the cancel element and A and enter
			// are kept.
			int level = 0;
			IPathElement lastFirstLevelElement = null;
			while (iter.hasNext()) {
				IPathElement element = iter.next();
				if (level == 0) {
					lastFirstLevelElement = element;
					notCancelElements.add(element.getCfgElement());
				}
				if (element instanceof MethodEntering) {
					level++;
				} else if (element instanceof MethodExit) {
					level--;
				}
			}

			IControlFlowElement cancelElement = lastFirstLevelElement.getCfgElement();
			// The cancel element may also appear earlier in the path, as in a loop; it is taken
			// out so it is not among the kept starting points.
			notCancelElements.remove(cancelElement);

			analyzeCancelPath(cancelElement, notCancelElements);
		}

		@Override
		public void pathCancelled(FlowPath path, IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus) {
			super.pathCancelled(path, cancellingValidator, cancellingStatus);

			// Paths stopped by a safe instruction mark nothing.
			if (!cancellingStatus.isSafeBuildingCancelingInstruction()) {
				addCancelPathElement(path);
			}
		}

		@Override
		public void pathBuildingCancelled(IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths) {
			super.pathBuildingCancelled(cancellingValidator, cancellingStatus, cancelledPaths);

			// With no list, the search from the path beginning plus the unreached rest covers
			// every element of that CFG.
			if (cancelledPaths == null) {
				analyzeCancelPath(_pathBeginning.getCfgElement(), new HashSet<>());
			} else {
				for (FlowPath cancelPath : cancelledPaths) {
					addCancelPathElement(cancelPath);
				}
			}
		}
	}

	@Override
	public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
		// Base state is cleared first, then the sets gathered for the finished point, so the next
		// point starts empty.
		_elementsWithCancelledPaths.clear();
		_conditionalsInsideLocks.clear();
	}
}
