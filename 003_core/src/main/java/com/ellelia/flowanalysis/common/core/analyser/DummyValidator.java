package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;

/**
 * Dummy implementation which never limits time or path length.
 *
 */
public final class DummyValidator implements IPathLengthValidator, ITimeValidator {
	/* (non-Javadoc)
	 * @see com.ellelia.flowanalysis.common.core.analyser.ITimeValidator#isTimeLimitReached()
	 */
	public boolean isTimeLimitReached() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ellelia.flowanalysis.common.core.analyser.IPathLengthValidator#pathGrown(com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent)
	 */
	public PathBuildingInstruction pathGrown(PathGrowthEvent pathEvent) {
		// Every growth step is allowed, so path length never stops path building here.
		return PathBuildingInstruction.CONTINUE_PATH;
	}

	public final static DummyValidator INSTANCE = new DummyValidator();

	public boolean isPathValid(FlowPath path) {
		// Every path is accepted, whatever its length.
		return true;
	}

	private DummyValidator() {}

	public void startViolationSearchPhase(IRuleDescriptor rule, IControlFlowElement startPoint, int bareBonesAnalysisLength) {
		// empty
	}

	public void startViolationCompletionPhase() {
		// empty
	}


	/**
	 * Ignored for DummyValidator: path length is never restricted
	 * @param length ignored
	 */
	public void decreaseMaximumPathLength(int length) {
		
	}

	public void increaseMaximumPathLength(int lengthIncrease) {
		// Do nothing for this implementation.		
	}

	public boolean isNotNull() {
		// Always false for this validator.
		return false;
	}
	
	
}
